// Stand-in for Tinker's com.tencent.tinker.loader.shareutil.SharePatchFileUtil (Tencent Tinker
// 1.9.15.x), relocated to com.teltatra.sdk.allin.tinker; only the members the SDK and the Tinker
// stand-in call. MD5s, copies and deletes are real.
package com.teltatra.sdk.allin.tinker.loader.shareutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Patch directory layout and file helpers.
 */
public final class SharePatchFileUtil {
    private static final String TAG = "Tinker.PatchFileUtil";

    private SharePatchFileUtil() {
    }

    /**
     * The patch directory, "tinker" in the app's data directory; null without application info.
     */
    public static File getPatchDirectory(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String dataDir = applicationInfo != null ? applicationInfo.dataDir : null;
        if (dataDir == null) {
            File filesDir = context.getFilesDir();
            if (filesDir == null) {
                return null;
            }
            dataDir = filesDir.getParent();
        }
        return new File(dataDir, ShareConstants.PATCH_DIRECTORY_NAME);
    }

    public static File getPatchInfoFile(String patchDirectory) {
        return new File(patchDirectory + "/" + ShareConstants.PATCH_INFO_NAME);
    }

    public static File getPatchInfoLockFile(String patchDirectory) {
        return new File(patchDirectory + "/" + ShareConstants.PATCH_INFO_LOCK_NAME);
    }

    /**
     * "patch-" and the first 8 characters of the version (the patch MD5); null for an invalid MD5.
     */
    public static String getPatchVersionDirectory(String version) {
        if (!checkIfMd5Valid(version)) {
            return null;
        }
        return ShareConstants.PATCH_BASE_NAME + version.substring(0, 8);
    }

    public static String getPatchVersionFile(String version) {
        String directory = getPatchVersionDirectory(version);
        return directory == null ? null : directory + ShareConstants.PATCH_SUFFIX;
    }

    public static boolean checkIfMd5Valid(String md5) {
        return md5 != null && md5.matches("[0-9a-fA-F]{32}");
    }

    public static boolean isLegalFile(File file) {
        return file != null && file.exists() && file.canRead() && file.isFile() && file.length() > 0;
    }

    /**
     * Lowercase hex MD5 of the file's bytes; null for a null or missing file or a read error.
     */
    public static String getMD5(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return getMD5(in);
        } catch (Exception e) {
            ShareTinkerLog.e(TAG, "getMD5 of %s failed", file.getAbsolutePath(), e);
            return null;
        }
    }

    private static String getMD5(InputStream in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Copies source over dest, creating dest's parent; an illegal source or the same file is left.
     */
    public static void copyFileUsingStream(File source, File dest) throws IOException {
        if (!isLegalFile(source) || dest == null) {
            return;
        }
        if (source.getAbsolutePath().equals(dest.getAbsolutePath())) {
            return;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest, false)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    public static boolean safeDeleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean deleted = file.delete();
        if (!deleted) {
            ShareTinkerLog.e(TAG, "failed to delete file %s", file.getPath());
        }
        return deleted;
    }

    /**
     * Deletes the directory with everything in it; false when there was nothing to delete.
     */
    public static boolean deleteDir(String dir) {
        if (dir == null) {
            return false;
        }
        return deleteDir(new File(dir));
    }

    public static boolean deleteDir(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        }
        safeDeleteFile(file);
        return true;
    }
}
