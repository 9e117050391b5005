package com.prilavia.build;

import com.prilavia.ddl.DdlXMLParser;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.util.UtlFile;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Utility for processing DDL configuration files to customize
 */
public class DDLConfigProcessor {

    /**
     * Creates a modified version of an existing DDL configuration fileset with specified system details.
     *
     * @param rootDir
     *            The current DDL configuration's root directory.
     * @param systemDetails
     *            The customized system details to apply.
     * @throws IOException
     *             If an error occurs.
     */
    public static final void processDDL(File rootDir, Model.SystemDetails systemDetails) throws IOException {
        if (rootDir == null)
            throw new IllegalArgumentException("'rootDir' cannot be null.");
        if (systemDetails == null)
            throw new IllegalArgumentException("'systemDetails' cannot be null.");
        // Every file under rootDir whose name ends in ".xml" is rewritten, not only DDL files. If
        // none are found, nothing is written.
        final Collection<File> xmlFiles = UtlFile.findFilesByEnding(rootDir, ".xml");
        for (final File xmlFile : xmlFiles) {
            // The same system details go into every file, with null passed as the second argument
            // each time.
            DdlXMLParser.writeSystemDetails(xmlFile, null, systemDetails);
        }
    }
}
