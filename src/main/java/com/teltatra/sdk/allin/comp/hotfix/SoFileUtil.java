/*
 * Offers static file helpers for the hotfix flow: extracting a zip archive into a directory,
 * deleting a directory tree, and testing whether an asset exists. The methods share no state and
 * can be called in any order.
 */
package com.teltatra.sdk.allin.comp.hotfix;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SoFileUtil {

    public static void unzip(File zipFile, File targetDirectory) throws Exception {
        try (ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry ze;
            // The canonical form resolves ".." and symbolic links, so each entry is compared
            // against the real target path.
            String targetPath = targetDirectory.getCanonicalPath();

            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());

                // 禁止条目路径跳出目标目录
                String filePath = file.getCanonicalPath();
                // Example: with target /data/x, entry ../y.so resolves to /data/y.so and throws;
                // the separator suffix also rejects /data/xy/a.so, which a bare prefix test on
                // /data/x would accept. Files extracted before the throw stay in place.
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                    throw new SecurityException("Illegal zip entry: " + ze.getName());
                }

                // Directory entries are created directly; for file entries the parent directories
                // are made first because an archive may list files without separate directory
                // entries.
                if (ze.isDirectory()) {
                    file.mkdirs();
                } else {
                    // 从 entry 中解压出文件
                    file.getParentFile().mkdirs();
                    byte[] buffer = new byte[1024];
                    try (BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(file))) {
                        int count;
                        // Reads until the current entry ends; ZipInputStream returns -1 at the end
                        // of each entry, not only at the end of the archive.
                        while ((count = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                    }
                }

                // 结束当前条目的解压
                zis.closeEntry();
            }
        }
    }
    public static boolean deleteDirectory(File dir) {
        // Returns false for a missing directory as well as for a failed delete.
        if (!dir.exists()) {
            return false;
        }

        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // The recursive result is not checked; a subdirectory left non-empty makes the
                // final dir.delete() return false instead, since File.delete does not remove
                // non-empty directories.
                if (f.isDirectory()) {
                    // 递归删除子目录
                    deleteDirectory(f);
                } else {
                    if(!f.delete()) {
                        Flog.d("SoFileUtil", "Failed to delete file: " + f.getAbsolutePath());
                        // Stops at the first file that cannot be deleted, leaving the remaining
                        // entries and the directory itself in place.
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    public static boolean isFileInAssets(Context context, String filename) {
        try {
            // The stream is opened only to probe for the asset and is closed at once; any
            // exception, not just a missing file, yields false.
            try (InputStream is = context.getAssets().open(filename)) {
                return true; // 文件存在
            }
        } catch (Exception e) {
            return false; // 文件不存在
        }
    }
}
