package com.teltatra.sdk.allin.base.allinbase.utils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files and folders into a zip archive.
 */
public class ZipUtil {

    private static final String TAG = "ZipUtil";

    /**
     * Zips each source (a file, or a folder with everything under it) at the top of the archive
     * under its own name. Missing sources are skipped, and so is the archive itself when it lies
     * inside a source folder. An existing archive is replaced. False when nothing could be written.
     */
    public static boolean zip(File[] sources, File zipFile) {
        if (sources == null || sources.length == 0 || zipFile == null) {
            return false;
        }
        File parent = zipFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Flog.e(TAG, "cannot create " + parent);
            return false;
        }
        boolean hasEntry = false;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File source : sources) {
                if (source == null || !source.exists()) {
                    Flog.w(TAG, "skip missing source " + source);
                    continue;
                }
                hasEntry |= addEntry(out, source, source.getName(), zipFile);
            }
            if (!hasEntry) {
                // A zip stream needs at least one entry to close cleanly.
                out.putNextEntry(new ZipEntry("empty/"));
                out.closeEntry();
            }
        } catch (IOException e) {
            Flog.e(TAG, "zip failed", e);
            zipFile.delete();
            return false;
        }
        if (!hasEntry) {
            zipFile.delete();
            return false;
        }
        return true;
    }

    private static boolean addEntry(ZipOutputStream out, File file, String name, File zipFile)
            throws IOException {
        if (file.getAbsolutePath().equals(zipFile.getAbsolutePath())) {
            return false;
        }
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(out, child, name + "/" + child.getName(), zipFile);
                }
            }
            return true;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        out.closeEntry();
        return true;
    }
}
