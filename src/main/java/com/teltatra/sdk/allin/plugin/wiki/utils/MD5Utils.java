/*
 * Streams a file through MD5 and returns the digest as lowercase hex, or an empty string on any
 * error.
 */
package com.teltatra.sdk.allin.plugin.wiki.utils;

import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5Utils {

    public static String calculateMD5(String filePath) {
        StringBuilder sb;
        try {
            // 计算md5
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            try (FileInputStream inputStream = new FileInputStream(filePath)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    messageDigest.update(buffer, 0, length);
                }
            }
            byte[] md5Bytes = messageDigest.digest();
            String hexString;
            sb = new StringBuilder();
            for (byte b : md5Bytes) {
                // Masking keeps the byte unsigned: 0xff gives ff, not ffffffff; 0x0a gives a,
                // padded below to 0a, so a successful result has 32 characters.
                hexString = Integer.toHexString(b & 0xff);
                if (hexString.length() == 1) {
                    sb.append('0'); // 不足两位前面补零
                }
                sb.append(hexString);
            }
        } catch (Exception e) {
            // Missing files, read errors and a missing algorithm all end here.
            return "";
        }
        return sb.toString();
    }
}
