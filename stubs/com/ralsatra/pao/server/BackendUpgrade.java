// Part of the stand-in for the SDK's backend (see BackendServer): the version server of the in-app
// upgrade (internaltools AppVersionInfoRequest) and the APK downloads it points to.
package com.ralsatra.pao.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * GET {hostApp}/upgrade/version?app_id= answers the newest release the backend holds, in the
 * fields HttpVersionInfo reads (result, versionCode, versionName, packageName, description, force,
 * url, size, md5, upgradeType, defaultUpgradeType, customProtocol); without a release it answers
 * versionCode 0, which no installed app is older than. GET {hostApp}/upgrade/apk?file= serves the
 * release's APK (a stand-in archive made here).
 * <p>
 * A release is published by a test with {@link #publishRelease}, or for a run of the start command
 * with the system property allin.backend.upgrade="versionCode[,force][,type=N][,size=N][,pkg=name]"
 * (package default com.ralsatra.pao, type default 1 = APK).
 */
public final class BackendUpgrade {

    static final String VERSION_PATH = "/app/upgrade/version";
    static final String APK_PATH = "/app/upgrade/apk";

    public static final String RELEASE_PROPERTY = "allin.backend.upgrade";

    private static volatile Release sRelease;

    private BackendUpgrade() {
    }

    /** One release of the app. */
    static final class Release {
        final String packageName;
        final int versionCode;
        final String versionName;
        final boolean force;
        final int upgradeType;
        final long declaredSize;
        final String description;
        final byte[] apk;
        final String fileName;

        Release(String packageName, int versionCode, String versionName, boolean force, int upgradeType,
                long declaredSize, String description) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.force = force;
            this.upgradeType = upgradeType;
            this.declaredSize = declaredSize;
            this.description = description;
            this.apk = standInApk(packageName, versionCode, versionName);
            this.fileName = packageName + "_" + versionCode + ".apk";
        }
    }

    /**
     * The version server offers this release from now on.
     *
     * @param upgradeType 1 APK in the app, 2 app store, 3 browser, 4 TapTap
     * @param declaredSize the size the answer claims (e.g. more than the free space); -1 for the
     *                     APK's real size
     */
    public static void publishRelease(String packageName, int versionCode, String versionName, boolean force,
                                      int upgradeType, long declaredSize, String description) {
        sRelease = new Release(packageName, versionCode, versionName, force, upgradeType, declaredSize,
                description == null ? "" : description);
    }

    public static void publishRelease(String packageName, int versionCode, String versionName, boolean force) {
        publishRelease(packageName, versionCode, versionName, force, 1, -1, "");
    }

    /** Back to no release. */
    public static void clearRelease() {
        sRelease = null;
    }

    /** The APK bytes of the current release (to compare a download with); null without one. */
    public static byte[] releaseApk() {
        Release release = current();
        return release == null ? null : release.apk;
    }

    private static Release current() {
        Release release = sRelease;
        if (release != null) {
            return release;
        }
        String property = System.getProperty(RELEASE_PROPERTY);
        if (property == null || property.trim().isEmpty()) {
            return null;
        }
        String packageName = "com.ralsatra.pao";
        int versionCode = 0;
        boolean force = false;
        int type = 1;
        long size = -1;
        for (String part : property.split(",")) {
            String item = part.trim();
            if (item.equals("force")) {
                force = true;
            } else if (item.startsWith("type=")) {
                type = Integer.parseInt(item.substring(5));
            } else if (item.startsWith("size=")) {
                size = Long.parseLong(item.substring(5));
            } else if (item.startsWith("pkg=")) {
                packageName = item.substring(4);
            } else if (!item.isEmpty()) {
                versionCode = Integer.parseInt(item);
            }
        }
        Release release2 = new Release(packageName, versionCode, versionCode + ".0", force, type, size, "");
        sRelease = release2;
        return release2;
    }

    // ---- version: GET {hostApp}/upgrade/version?app_id= ----

    static void version(BackendExchange ex) throws Exception {
        String appId = ex.param("app_id");
        if (appId == null || appId.isEmpty()) {
            ex.json(200, new JSONObject().put("result", BackendApi.RESULT_BAD_PARAM).put("error_msg", "app_id is required"));
            return;
        }
        Release release = current();
        JSONObject answer = new JSONObject().put("result", BackendApi.RESULT_OK).put("error_msg", "");
        if (release == null) {
            answer.put("versionCode", 0).put("versionName", "").put("packageName", "").put("description", "")
                    .put("force", false).put("url", "").put("size", 0).put("md5", "")
                    .put("upgradeType", 1).put("defaultUpgradeType", 1).put("customProtocol", "");
        } else {
            answer.put("versionCode", release.versionCode)
                    .put("versionName", release.versionName)
                    .put("packageName", release.packageName)
                    .put("description", release.description)
                    .put("force", release.force)
                    .put("url", ex.origin() + APK_PATH + "?file=" + release.fileName)
                    .put("size", release.declaredSize >= 0 ? release.declaredSize : release.apk.length)
                    .put("md5", BackendApi.md5(release.apk))
                    .put("upgradeType", release.upgradeType)
                    .put("defaultUpgradeType", 1)
                    .put("customProtocol", "");
        }
        ex.json(200, answer);
    }

    // ---- APK: GET {hostApp}/upgrade/apk?file= ----

    static void apk(BackendExchange ex) throws Exception {
        String fileName = ex.param("file");
        Release release = current();
        if (release == null || !release.fileName.equals(fileName)) {
            ex.json(404, new JSONObject().put("result", BackendApi.RESULT_NOT_FOUND).put("error_msg", "no such apk"));
            return;
        }
        // A Range request gets the whole file again (200), which the downloader takes as a restart.
        ex.send(200, "application/vnd.android.package-archive", release.apk);
    }

    /**
     * A zip archive standing in for the release's APK: a manifest text naming the package and
     * version, padded so progress shows.
     */
    private static byte[] standInApk(String packageName, int versionCode, String versionName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.txt"));
                zip.write(("package=" + packageName + "\nversionCode=" + versionCode + "\nversionName=" + versionName + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("assets/padding.bin"));
                zip.setLevel(0);
                byte[] block = new byte[64 * 1024];
                for (int i = 0; i < block.length; i++) {
                    block[i] = (byte) (i * 31 + versionCode);
                }
                for (int i = 0; i < 8; i++) {
                    zip.write(block);
                }
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
