package com.prilavia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;

/**
 * File helpers.
 */
public final class UtlFile {

    private UtlFile() {}

    /**
     * Finds the files under a folder whose names end with a suffix.
     *
     * @param dir the folder, searched recursively
     * @param ending the suffix
     * @return the files found
     * @throws IOException on error
     */
    public static Collection<File> findFilesByEnding(final File dir, final String ending) throws IOException {
        final Collection<File> found = new ArrayList<File>();
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    found.addAll(findFilesByEnding(file, ending));
                } else if (file.getName().endsWith(ending)) {
                    found.add(file);
                }
            }
        }
        return found;
    }

    /**
     * Deletes a folder and everything in it.
     *
     * @param dir the folder
     * @throws IOException if something can't be deleted
     */
    public static void deleteDirectory(final File dir) throws IOException {
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                    deleteDirectory(file);
                } else {
                    Files.delete(file.toPath());
                }
            }
        }
        Files.deleteIfExists(dir.toPath());
    }

    /**
     * Copies a folder's contents into another, recursively; a missing source copies nothing.
     *
     * @param src the folder to copy
     * @param dst the folder to copy into, created if needed
     * @throws IOException on error
     */
    public static void copyDirectory(final File src, final File dst) throws IOException {
        final File[] files = src.listFiles();
        if (files == null) {
            return;
        }
        dst.mkdirs();
        for (File file : files) {
            final File target = new File(dst, file.getName());
            if (file.isDirectory()) {
                copyDirectory(file, target);
            } else {
                copyFile(file, target);
            }
        }
    }

    /**
     * Copies a file, replacing the target.
     *
     * @param src the file
     * @param dst the copy
     * @throws IOException on error
     */
    public static void copyFile(final File src, final File dst) throws IOException {
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }
}
