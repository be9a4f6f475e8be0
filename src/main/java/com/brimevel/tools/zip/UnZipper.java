/*
 * Extracts every entry of a zip archive under a destination directory, recreating directory
 * entries and the parent folders of file entries, and copying each file's bytes through one shared
 * 8 KB buffer. An archive of zero bytes or with no entries is rejected with a ZipException before
 * anything is written.
 */
package com.brimevel.tools.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive, keeping its directories.
 */
public class UnZipper {

    /**
     * Extracts srcDir/zipName into destDir. An empty archive (no bytes or no entries) throws
     * ZipException("Empty zip archive not supported"), which callers read as "nothing new".
     */
    public static void unZip(String srcDir, String destDir, String zipName) throws IOException {
        File zipFile = new File(srcDir, zipName);
        // Checked before opening the file, so a zero-byte archive gives the same message as one
        // with no entries.
        if (zipFile.length() == 0) {
            throw new ZipException("Empty zip archive not supported");
        }
        try (ZipFile zip = new ZipFile(zipFile)) {
            if (zip.size() == 0) {
                throw new ZipException("Empty zip archive not supported");
            }
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry name is read as a path relative to destDir, so nested names land in
                // matching subfolders.
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made here too, because a file entry need not follow an entry
                // for its directory.
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // Both streams are closed after each entry, even when the copy fails, and an
                // existing file at target is overwritten.
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Only the bytes just read are written; the last chunk is usually shorter
                        // than the buffer.
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
