/*
 * Reads a file in 8 KB chunks through an MD5 MessageDigest and turns the 16 digest bytes into a
 * 32-character hex string.
 */
package com.draveto.sdk.care.base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File MD5 digests.
 */
public class MD5Util {

    /**
     * The file's MD5 as lower-case hex, or "" when the file can't be read.
     */
    public static String md5File2(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff turns the byte into 0..255, e.g. -1 into 255, printed as "ff"; %02x
                // pads 10 to "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as a missing file or a read error, gives "", so callers compare
            // against it instead of catching.
            return "";
        }
    }
}
