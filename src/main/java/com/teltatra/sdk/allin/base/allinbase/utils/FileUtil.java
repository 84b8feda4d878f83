package com.teltatra.sdk.allin.base.allinbase.utils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * The whole text of a file, read as UTF-8; "" when it cannot be read.
     */
    public static String readFile(String path) {
        if (path == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (InputStream in = new FileInputStream(path);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
        } catch (IOException e) {
            Flog.w(TAG, "readFile " + path + " failed: " + e.getMessage());
            return "";
        }
        return builder.toString();
    }
}
