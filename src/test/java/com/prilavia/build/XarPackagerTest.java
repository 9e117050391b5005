/*
 * Runs XarPackager's command line entry point with stdout and stderr captured, first extracting a
 * tree archived by Packager, then feeding it bad input. The round trip covers text, binary bytes,
 * a nested folder and an empty folder, and expects verbose output to name the extracted files. The
 * failure cases expect the usage text for a missing argument, and a not-found message without a
 * stack trace for a missing xar.
 */
package com.prilavia.build;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XarPackagerTest {

    /**
     * Swaps both console streams for auto-flushing in-memory ones and restores them in finally, so
     * a throwing main cannot leave them redirected; returns stdout text at index 0 and stderr text
     * at index 1.
     */
    private static String[] main(String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            XarPackager.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { outBytes.toString(), errBytes.toString() };
    }

    @Test
    void extractsTheArchivedTree(@TempDir File tmp) throws Exception {
        File staged = new File(tmp, "staged");
        new File(staged, "scripts/nested").mkdirs();
        // jars stays empty, so the isDirectory check below shows that empty folders survive
        // archiving and extraction.
        new File(staged, "jars").mkdirs();
        Files.writeString(new File(staged, "config.xml").toPath(), "<model/>");
        Files.writeString(new File(staged, "scripts/start.conscript").toPath(), "launch all xvms");
        // The bytes 0 and 255 check that extraction copies binary content exactly rather than as
        // text.
        Files.write(new File(staged, "scripts/nested/data.bin").toPath(), new byte[] { 0, 1, 2, (byte) 255 });
        File xar = new File(tmp, "orders.xar");
        Packager.archive(staged, xar);

        File destination = new File(tmp, "out/orders");
        String[] result = main("-v", xar.getPath(), destination.getPath());
        assertEquals("<model/>", Files.readString(new File(destination, "config.xml").toPath()));
        assertEquals("launch all xvms", Files.readString(new File(destination, "scripts/start.conscript").toPath()));
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, Files.readAllBytes(new File(destination, "scripts/nested/data.bin").toPath()));
        assertTrue(new File(destination, "jars").isDirectory());
        assertTrue(result[0].contains("data.bin") && result[0].contains("config.xml"), result[0]);
        assertEquals("", result[1]);
    }

    @Test
    void reportsBadCommandLinesAndMissingXarWithoutStackTrace(@TempDir File tmp) {
        // Only the xar path is given, so the destination argument is reported missing.
        String[] result = main(new File(tmp, "a.xar").getPath());
        assertTrue(result[1].contains("Missing required argument <destination>"), result[1]);
        assertTrue(result[0].contains("Usage:\n  xar"), result[0]);

        result = main(new File(tmp, "missing.xar").getPath(), new File(tmp, "out").getPath());
        assertTrue(result[1].contains("missing.xar' not found"), result[1]);
        assertFalse(result[1].contains("\tat "), result[1]);
    }
}
