/*
 * Reads single text entries from a zip with java.util.zip.ZipFile, and unpacks all entries or only
 * keyword-matching ones into a folder, using commons-io for the copying. readFileFromZip turns any
 * failure into null, while the unzip methods pass IOException on to the caller.
 */
package com.draveto.sdk.care.base.utils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip reading and unpacking.
 */
public class ZipUtil {

    /**
     * The entry's text (UTF-8), or null when the zip or the entry can't be read.
     */
    public static String readFileFromZip(File zip, String entryName) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                // A missing entry gives the same null as an unreadable zip.
                return null;
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static void unzipFile(String zipPath, String destDir) throws IOException {
        // A null keyword turns the filter off.
        unzipFileByKeyword(zipPath, destDir, null);
    }

    /**
     * Unpacks the entries whose name contains keyword (all when keyword is null) to destDir/<entry name>.
     */
    public static void unzipFileByKeyword(String zipPath, String destDir, String keyword) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Substring match on the full entry name, directories included: keyword "lib/"
                // keeps both "lib/arm64/a.so" and the "lib/" entry itself.
                if (keyword != null && !entry.getName().contains(keyword)) {
                    continue;
                }
                File outFile = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    // A directory entry only creates the folder; forceMkdir throws if a file
                    // already sits at that path.
                    FileUtils.forceMkdir(outFile);
                    continue;
                }
                try (InputStream in = zipFile.getInputStream(entry)) {
                    // Parent folders are created as needed, so file entries unpack even when the
                    // zip lists no directory entries; existing files are overwritten.
                    FileUtils.copyInputStreamToFile(in, outFile);
                }
            }
        }
    }
}
