package com.prilavia.build;

import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.util.UtlFile;

import java.io.File;
import java.io.IOException;

/**
 * Manipulation Rumi xar files
 */
@AnnotatedCommand.Command(keywords = "xar", description = "Manipulates Rumi xar files")
public class XarPackager extends AnnotatedCommand {

    /** xar file suffix */
    public static final String RUMI_ARCHIVE_SUFFIX = ".xar";

    @Option(shortForm = 'v', longForm = "verbose", defaultValue = "false", required = false, description = "Displays extracted files")
    boolean verbose;

    /**
     * Extraction is on by default. When it is off, execute only reports an error; xars are built
     * through archive() instead.
     */
    @Option(shortForm = 'x', longForm = "extract", defaultValue = "true", required = false, description = "Indicates that the supplied file should be extracted")
    boolean extract;

    @Argument(position = 0, name = "xarFile", required = true, description = "description specifies the xar file to extract")
    File xar;

    @Argument(position = 1, name = "destination", required = true, description = "The destination folder to which to extract")
    File destination;

    /**
     * Creates a xar from the specified {@link RumiSystem}
     *
     * @param system
     *            The {@link RumiSystem} to archive.
     * @param outputDirectory
     *            the output directory
     * @return the xar file
     * @throws IOException
     */
    public static File archive(RumiSystem system, File outputDirectory) throws IOException {
        // Creates any missing parent directories as well.
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
        // The xar is named after the system. For example, a system named "orders" gives
        // "orders.xar" in outputDirectory.
        File xar = new File(outputDirectory, system.getName() + RUMI_ARCHIVE_SUFFIX);
        // stage() builds a fresh temporary directory each time, so each archive packs a new
        // snapshot of the system; the staged directory is deleted once packed.
        File stageDir = system.stage();
        try {
            Packager.archive(stageDir, xar);
        } finally {
            UtlFile.deleteDirectory(stageDir);
        }
        return xar;
    }

    /**
     * Extracts the specified xar file to the destination.
     *
     * @param source
     *            the xar file
     * @param targetDir
     *            the destination folder.
     * @param verbose
     *            when true, displays extracted file
     *
     * @throws IOException
     */
    public static void extract(File source, File targetDir, boolean verbose) throws IOException {
        Packager.extract(source, targetDir, verbose);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.prilavia.tools.interactive.commands.AnnotatedCommand#execute()
     */
    @Override
    public void execute() throws Exception {
        if (extract) {
            Packager.extract(xar, destination, verbose);
        } else {
            console().error("This tool only supports extraction of a xar");
        }
    }

    /**
     * Main
     *
     * @param args
     *            the command line arguments.
     */
    public static final void main(String[] args) {
        new XarPackager().run(args);
    }
}
