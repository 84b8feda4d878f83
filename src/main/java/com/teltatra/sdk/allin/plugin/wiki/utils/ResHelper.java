/*
 * Manages downloaded wiki assets on internal storage. Files arrive in filesDir/v1;
 * copyFilesToCache copies the png, gif and html ones into filesDir/v2 and then clears v1, and
 * getResourcePathForCache looks names up in v2. Deletion from v1 happens only after every copy in
 * a pass succeeds, so a failed pass leaves v1 in place for the next call.
 */
package com.teltatra.sdk.allin.plugin.wiki.utils;

import android.content.Context;
import android.os.Build;
import android.os.FileUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.plugin.wiki.WikiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ResHelper {

    private static final String TAG = "ResHelper";
    public static final String wiki_server_title_404 = "404";
    public static final String wiki_server_title_loading = "loading";
    public static final String wiki_server_title_refresh = "refresh";
    public static final String wiki_server_title_back = "back";
    public static final String wiki_server_title_forward = "forward";
    public static final String wiki_server_title_close = "close";
    public static final String wiki_server_title_short_bg = "short-bg";
    public static final String wiki_server_title_long_bg = "long-bg";

    public static String getResourcePathForCache(Context context, String fileName) {
        // The given name is mapped through WikiManager.getLocalFileName before it is joined to
        // filesDir/v2.
        String filePath = context.getFilesDir() + File.separator + "v2" + File.separator + WikiManager.getIns().getLocalFileName(fileName);
        File file = new File(filePath);
        Flog.d(TAG,file.getAbsolutePath());
        // Returns an empty string, not null, when the file is absent, so callers test for
        // emptiness.
        return file.exists() ? file.getAbsolutePath() : "";
    }

    // 将 filesDir/v1 中的资源文件复制到 filesDir/v2，然后删除 v1 中的文件
    public static void copyFilesToCache(Context context) {
        // Without a Context there is no files directory to work in.
        if (context == null) {
            return;
        }

        File sourceFolder = new File(context.getFilesDir() + File.separator + "v1");
        File destFolder = new File(context.getFilesDir() + File.separator + "v2");

        Flog.d(TAG,"copyFilesToCache:---->" + destFolder);
        // 创建目标文件夹
        if (!destFolder.exists()) {
            // A failed mkdirs is only logged; each copy then throws, which sets copyFailed and
            // keeps v1.
            boolean dirCreated = destFolder.mkdirs();
            if (dirCreated) {
                Flog.d(TAG,"目录已成功创建: " + destFolder.getAbsolutePath());
            } else {
                Flog.d(TAG,"无法创建目录: " + destFolder.getAbsolutePath());
            }
        }

        // listFiles gives null when v1 is missing or not a directory, which leads to the else
        // branch.
        File[] files = sourceFolder.listFiles();
        if (files != null) {
            boolean copyFailed = false;
            for (File file : files) {
                // Matching is case-sensitive: bg.PNG or page.htm is not copied.
                if (file.getName().endsWith(".png") || file.getName().endsWith(".gif") || file.getName().endsWith(".html")) {
                    Flog.d(TAG,"copyFilesToCache:---->" + file.getName());
                    try {
                        // The copy keeps the original name, overwriting any same-named file in v2.
                        File toFile = new File(destFolder, file.getName());
                        Flog.d(TAG,"Starting file copy: " + file.getName());
                        copyFile(file, toFile);
                        Flog.d(TAG,"Finished file copy: " + toFile.getName());
                    } catch (Throwable th) {
                        copyFailed = true;
                        Flog.d(TAG,"copyFilesToCache e:" + th.getMessage());
                    }
                }
            }
            //将旧的版本文件删了
            if (!copyFailed && sourceFolder.exists() && sourceFolder.isDirectory()) {
                // This runs only when every copy succeeded, because copyFile logs its own
                // errors and then rethrows them.
                for (File file : files) {
                    // This removes every listed entry, including files the extension filter
                    // skipped.
                    file.delete();
                }
            }
        } else {
            Flog.d(TAG,"No files found in FilesDir.");
        }
    }

    /**
     * Overwrites toFile. Errors are logged and rethrown, so the caller can tell whether the copy
     * succeeded.
     */
    private static void copyFile(File file, File toFile) {
        // A createNewFile failure is only logged; opening the output stream below surfaces the
        // real error.
        if (!toFile.exists()) {
            //如果目录文件不存在的话，就得先创建文件。
            try {
                toFile.createNewFile();
            } catch (Throwable e) {
                Flog.d(TAG,"copyFile createNewFile e:" + e.getMessage());
            }
        }
        try (FileInputStream inputStream = new FileInputStream(file);
             FileOutputStream outputStream = new FileOutputStream(toFile)) {
            // Android 10 及以上版本使用 android.os.FileUtils
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file and, with a non-empty buffer, never returns 0, so
                // > 0 ends the loop only at the end.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } else {
                FileUtils.copy(inputStream, outputStream);
            }
        } catch (Throwable e) {
            Flog.d(TAG,"FileInputStream e:" + e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
