/*
 * Computes MD5 digests. Text is hashed by delegating to MD5Util. Files are hashed by streaming
 * their bytes into a MessageDigest. toHexString turns raw digest bytes into lowercase hex, so a
 * file's hex MD5 is getFileMD5Digest followed by toHexString.
 */
package com.teltatra.sdk.allin.core.utils;

import com.teltatra.sdk.allin.base.allinbase.utils.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of text and files.
 */
public class MD5Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Lowercase hex MD5 of the text's UTF-8 bytes.
     */
    public static String getMd5Digest(String text) {
        return MD5Util.getMd5Digest(text);
    }

    /**
     * The raw 16-byte MD5 of the file's content.
     */
    public static byte[] getFileMD5Digest(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            // The file is read in 8192-byte chunks, so memory use is the same whatever its size.
            // read returns -1 at the end, and only the bytes actually read into each chunk are
            // hashed.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }

    /**
     * Lowercase hex; "" for null.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte gives two characters, high nibble first. The & 0x0f drops the sign bits
            // that >> copies from a negative byte, so byte -1 (0xff) gives "ff" rather than an
            // index out of range.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
