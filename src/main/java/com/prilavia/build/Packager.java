package com.prilavia.build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs a staged system folder into a xar and unpacks it. A xar is a zip whose entries are the
 * folder's files and sub-folders, named relative to the folder.
 */
public final class Packager {

    private Packager() {
    }

    /**
     * Zips the contents of a folder into a xar. Empty sub-folders are kept.
     *
     * @param dir
     *            the staged system folder.
     * @param xar
     *            the xar file to write; it is replaced if it exists.
     * @throws IOException
     *             when the folder cannot be read or the xar written.
     */
    public static final void archive(File dir, File xar) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(xar))) {
            addChildren(dir, "", out);
        }
    }

    private static final void addChildren(File dir, String prefix, ZipOutputStream out) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("cannot list directory '" + dir + "'");
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addChildren(child, name + "/", out);
            } else {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(child)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Unzips a xar into a folder, creating the folder and any sub-folders as needed.
     *
     * @param xar
     *            the xar file.
     * @param dir
     *            the destination folder.
     * @param verbose
     *            when true, prints each extracted file.
     * @throws IOException
     *             when the xar does not exist or cannot be read, or a file cannot be written.
     */
    public static final void extract(File xar, File dir, boolean verbose) throws IOException {
        if (!xar.isFile()) {
            throw new FileNotFoundException("xar file '" + xar + "' not found");
        }
        try (ZipFile zip = new ZipFile(xar)) {
            dir.mkdirs();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        in.transferTo(out);
                    }
                    if (verbose) {
                        System.out.println("Extracted " + target);
                    }
                }
            }
        }
    }
}
