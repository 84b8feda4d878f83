// Stand-in for Tinker's com.tencent.tinker.loader.shareutil.SharePatchInfo (Tencent Tinker 1.9.15.x),
// relocated to com.teltatra.sdk.allin.tinker; only the members the SDK and the Tinker stand-in use.
package com.teltatra.sdk.allin.tinker.loader.shareutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Properties;

/**
 * The patch info file: the patch version (MD5) loaded last ("old") and the one to load ("new").
 * Reads and writes hold a file lock on the lock file (and a class lock, as a file lock does not
 * keep this process's own threads apart).
 */
public class SharePatchInfo {
    private static final String TAG = "Tinker.PatchInfo";
    private static final String OLD_VERSION = "old";
    private static final String NEW_VERSION = "new";

    public String oldVersion;
    public String newVersion;

    public SharePatchInfo(String oldVersion, String newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    /**
     * The info in the file, or null when the file is missing, unreadable or lacks a version.
     */
    public static synchronized SharePatchInfo readAndCheckPropertyWithLock(File pathInfoFile, File lockFile) {
        if (pathInfoFile == null || lockFile == null || !pathInfoFile.exists()) {
            return null;
        }
        try (RandomAccessFile lockAccess = openLock(lockFile);
             FileLock ignored = lockAccess.getChannel().lock()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(pathInfoFile)) {
                properties.load(in);
            }
            String oldVer = properties.getProperty(OLD_VERSION);
            String newVer = properties.getProperty(NEW_VERSION);
            if (oldVer == null || newVer == null) {
                ShareTinkerLog.e(TAG, "patch info %s lacks a version", pathInfoFile.getPath());
                return null;
            }
            return new SharePatchInfo(oldVer, newVer);
        } catch (Exception e) {
            ShareTinkerLog.e(TAG, "read patch info %s failed", pathInfoFile.getPath(), e);
            return null;
        }
    }

    /**
     * Writes the info and reads it back; false when the written file does not give the same
     * versions.
     */
    public static synchronized boolean rewritePatchInfoFileWithLock(File pathInfoFile, SharePatchInfo info, File lockFile) {
        if (pathInfoFile == null || info == null || lockFile == null) {
            return false;
        }
        File parent = pathInfoFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (RandomAccessFile lockAccess = openLock(lockFile);
             FileLock ignored = lockAccess.getChannel().lock()) {
            Properties properties = new Properties();
            properties.setProperty(OLD_VERSION, orEmpty(info.oldVersion));
            properties.setProperty(NEW_VERSION, orEmpty(info.newVersion));
            try (OutputStream out = new FileOutputStream(pathInfoFile, false)) {
                properties.store(out, "tinker patch info");
            }
        } catch (Exception e) {
            ShareTinkerLog.e(TAG, "write patch info %s failed", pathInfoFile.getPath(), e);
            return false;
        }
        SharePatchInfo written = readAndCheckPropertyWithLock(pathInfoFile, lockFile);
        return written != null
                && written.oldVersion.equals(orEmpty(info.oldVersion))
                && written.newVersion.equals(orEmpty(info.newVersion));
    }

    private static String orEmpty(String version) {
        return version == null ? "" : version;
    }

    private static RandomAccessFile openLock(File lockFile) throws Exception {
        File parent = lockFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new RandomAccessFile(lockFile, "rw");
    }

    @Override
    public String toString() {
        return "SharePatchInfo{old=" + oldVersion + ", new=" + newVersion + "}";
    }
}
