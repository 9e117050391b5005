package com.prilavia.build;

import com.google.common.io.Files;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.util.UtlFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A Rumi System - including configuration data, dependencies and deployment
 * descriptor {@link Model.SystemDetails} model information.
 */
public class RumiSystem {

    private final String name;

    /**
     * The lists start empty rather than null, so stage() can iterate them before any setter runs.
     * The setters keep the given list as is, so setting null makes stage() throw
     * NullPointerException.
     */
    private List<File> confDirectories = Collections.<File>emptyList();
    private List<File> resourceDirectories = Collections.<File>emptyList();
    private List<File> scriptDirectories = Collections.<File>emptyList();
    private List<File> jarFiles = Collections.<File>emptyList();
    /**
     * Stays null until set. While it is null, stage() skips DDL processing.
     */
    private Model.SystemDetails systemDetails;

    /**
     * Constructs a {@link RumiSystem} with the specified name.
     *
     * @param name
     *            The {@link RumiSystem} name.
     */
    public RumiSystem(String name) {
        if (name == null) {
            throw new IllegalArgumentException("system name cannot be null");
        }
        this.name = name;
    }

    /**
     * @return This {@link RumiSystem}'s name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the directories containing this {@link RumiSystem}'s configuration
     * files.
     *
     * @param dirs
     *            The directories containing this {@link RumiSystem}'s
     *            configuration files.
     */
    public final void setConfDirectories(List<File> dirs) {
        this.confDirectories = dirs;
    }

    /**
     * @return The directories containing this {@link RumiSystem}'s
     *         configuration files.
     */
    public final List<File> getConfDirectories() {
        return confDirectories;
    }

    /**
     * Sets the directories containing this {@link RumiSystem}'s resource files.
     *
     * @param dirs
     *            The directories containing this {@link RumiSystem}'s resource
     *            files.
     */
    public final void setResourceDirectories(List<File> dirs) {
        this.resourceDirectories = dirs;
    }

    /**
     * @return The directories containing this {@link RumiSystem}'s resource
     *         files.
     */
    public final List<File> getResourceDirectories() {
        return resourceDirectories;
    }

    /**
     * Sets the JAR files for this {@link RumiSystem}.
     *
     * @param jars
     *            The JAR files for this {@link RumiSystem}.
     */
    public final void setJarFiles(List<File> jars) {
        this.jarFiles = jars;
    }

    /**
     * @return The JAR files for this {@link RumiSystem}.
     */
    public List<File> getJarFiles() {
        return this.jarFiles;
    }

    /**
     * Sets the directories containing this {@link RumiSystem}'s admin scripts.
     *
     * @param dirs
     *            The directories containing this {@link RumiSystem}'s admin
     *            scripts.
     */
    public final void setScriptDirectories(List<File> dirs) {
        this.scriptDirectories = dirs;
    }

    /**
     * @return The directories containing this {@link RumiSystem}'s admin
     *         scripts.
     */
    public final List<File> getScriptDirectories() {
        return scriptDirectories;
    }

    /**
     * @return return The customized {@link Model.SystemDetails} for this
     *         {@link RumiSystem}.
     */
    public Model.SystemDetails getSystemDetails() {
        return systemDetails;
    }

    /**
     * sets the customized {@link Model.SystemDetails} for this {@link RumiSystem}.
     *
     * @param systemDetails
     *            The {@link Model.SystemDetails}
     */
    public void setSystemDetails(Model.SystemDetails systemDetails) {
        this.systemDetails = systemDetails;
    }

    /**
     * Creates a temporary staging directory for this {@link RumiSystem}.
     *
     * @return The staging directory.
     * @throws IOException
     */
    public final File stage() throws IOException {
        // A new temporary root is created on every call. The caller gets it back and owns whatever
        // is staged in it.
        File rootDir = Files.createTempDir();
        rootDir.deleteOnExit();

        // Copy configuration files into root directory.
        File stageDir = rootDir;
        // All configuration directories are merged into the same root. An entry that is missing or
        // is not a directory fails staging.
        for (File dir : getConfDirectories()) {
            if (!dir.isDirectory()) {
                throw new IOException("specified configuration directory '" + dir + "' is not a directory");
            }
            UtlFile.copyDirectory(dir, stageDir);
        }

        // Process DDL files
        if (getSystemDetails() != null) {
            // This runs after configuration files are copied and before resources, scripts and
            // jars are added. Only XML that came from the configuration directories is rewritten.
            DDLConfigProcessor.processDDL(stageDir, getSystemDetails());
        }

        // Create a directory for resources (if needed)
        boolean someResourcesExist = false;
        // Missing resource directories are skipped. An existing path that is not a directory fails
        // staging. The scan stops at the first directory that has an entry, so later entries are
        // not checked here.
        for (File dir : getResourceDirectories()) {
            if (!dir.exists()) {
                continue;
            }
            if (!dir.isDirectory()) {
                throw new IOException("specified resource directory '" + dir + "' is not a directory");
            }
            if (dir.list().length > 0) {
                someResourcesExist = true;
                break;
            }
        }
        if (someResourcesExist) {
            // resources/ is created only when some resource directory has at least one entry. For
            // example, two empty directories leave no resources/ folder.
            File resourceDirectory = new File(stageDir, "resources");
            resourceDirectory.mkdirs();
            // Copy resource files into resources directory
            for (File dir : getResourceDirectories()) {
                UtlFile.copyDirectory(dir, resourceDirectory);
            }
        }

        // Copy script files into scripts directory (always created)
        File scriptDirectory = new File(stageDir, "scripts");
        // scripts/ and jars/ are always created, even when no scripts or jars are configured.
        scriptDirectory.mkdirs();
        for (File dir : getScriptDirectories()) {
            UtlFile.copyDirectory(dir, scriptDirectory);
        }

        // Copy jars files into 'jars' directory
        File jarDirectory = new File(stageDir, "jars");
        jarDirectory.mkdirs();
        for (File jarFile : getJarFiles()) {
            // Only directories are rejected. Any other file is copied under its own name, so two
            // jars with the same name from different paths map to the same target file.
            if (jarFile.isDirectory()) {
                throw new IOException("cannot bundle '" + jarFile + "'. only jars are supported");
            }
            UtlFile.copyFile(jarFile, new File(jarDirectory, jarFile.getName()));
        }

        // This is the same directory as stageDir. Staged content sits directly under the temporary
        // root.
        return rootDir;
    }

}
