// Part of the stand-in for the SDK's backend (see BackendServer): the CDN the .so update launcher
// (AllinHotfixSoHelper) reads on the developer config's "mino_host": the update description
// {bucket}/{appId}/{channel}/so_hotfix.json and the files it lists.
package com.ralsatra.pao.server;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The .so update CDN. Releases are published per bucket ("so-hotfix" online, "so-hotfix-test"
 * otherwise), app and channel; an app and channel with no release get "{}", nothing to update.
 */
public final class BackendHotfix {

    /** The CDN's mirror hosts, all served by this stand-in (the SDK wants at least two). */
    static final List<String> CDN_HOSTS = Arrays.asList("https://cdn-online.example", "https://cdn-oversea.example");
    private static final String DESCRIPTION = "so_hotfix.json";

    /** "bucket/appId/channel" → the release published there. */
    private static final Map<String, SoRelease> RELEASES = new ConcurrentHashMap<>();

    private BackendHotfix() {
    }

    /** Withdraws every release. */
    public static void reset() {
        RELEASES.clear();
    }

    // ---- GET {mino_host}/{bucket}/{appId}/{channel}/so_hotfix.json and .../files/{md5}/{name} ----

    static boolean isSoCdnPath(String path) {
        return path.startsWith("/so-hotfix/") || path.startsWith("/so-hotfix-test/");
    }

    static void soCdn(BackendExchange ex) throws Exception {
        // "", bucket, appId, channel, rest...
        String[] parts = ex.path.split("/", 5);
        if (parts.length < 5) {
            ex.json(404, new JSONObject().put("error_msg", "no such path: " + ex.path));
            return;
        }
        SoRelease release = RELEASES.get(parts[1] + "/" + parts[2] + "/" + parts[3]);
        String rest = parts[4];
        if (DESCRIPTION.equals(rest)) {
            ex.send(200, "application/json", (release == null ? "{}" : release.describe().toString())
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return;
        }
        byte[] file = release == null ? null : release.file(rest);
        if (file == null) {
            ex.json(404, new JSONObject().put("error_msg", "no such file: " + ex.path));
        } else {
            ex.send(200, "application/octet-stream", file);
        }
    }

    /**
     * One release: the data archive ("metadata", a .zip the SDK unpacks) and libraries for one ABI,
     * for app version codes min..max.
     */
    public static final class SoRelease {
        private final String bucket;
        private final String appId;
        private final String channel;
        private int minVersion = 0;
        private int maxVersion = Integer.MAX_VALUE;
        private String abi = "arm64-v8a";
        private String metadataPath;
        private byte[] metadata;
        private final Map<String, byte[]> libs = new LinkedHashMap<>();

        public SoRelease(String bucket, String appId, String channel) {
            this.bucket = bucket;
            this.appId = appId;
            this.channel = channel;
        }

        public SoRelease versions(int min, int max) {
            this.minVersion = min;
            this.maxVersion = max;
            return this;
        }

        public SoRelease metadata(String path, byte[] bytes) {
            this.metadataPath = path;
            this.metadata = bytes;
            return this;
        }

        /** A library of the release's ABI, by its path in the APK (e.g. lib/arm64-v8a/libgame.so). */
        public SoRelease lib(String abi, String path, byte[] bytes) {
            this.abi = abi;
            libs.put(path, bytes);
            return this;
        }

        /** Replaces the release of this bucket, app and channel. */
        public void publish() {
            if (metadata == null) {
                throw new IllegalStateException("a release needs its metadata archive");
            }
            RELEASES.put(bucket + "/" + appId + "/" + channel, this);
        }

        private String filePath(String path, byte[] bytes) throws Exception {
            String name = path.substring(path.lastIndexOf('/') + 1);
            return "/" + bucket + "/" + appId + "/" + channel + "/files/" + BackendApi.md5(bytes) + "/" + name;
        }

        /** The file served at files/{md5}/{name}, or null. */
        byte[] file(String rest) throws Exception {
            if (filePath(metadataPath, metadata).endsWith("/" + rest)) {
                return metadata;
            }
            for (Map.Entry<String, byte[]> lib : libs.entrySet()) {
                if (filePath(lib.getKey(), lib.getValue()).endsWith("/" + rest)) {
                    return lib.getValue();
                }
            }
            return null;
        }

        private JSONObject fileInfo(String path, byte[] bytes) throws Exception {
            String md5 = BackendApi.md5(bytes);
            // The CDN serves the files as built: the hardened file is the original one.
            return new JSONObject().put("path", path).put("originalMd5", md5).put("hardenedMd5", md5)
                    .put("size", bytes.length).put("cdnPath", filePath(path, bytes));
        }

        JSONObject describe() throws Exception {
            JSONArray so = new JSONArray();
            for (Map.Entry<String, byte[]> lib : libs.entrySet()) {
                so.put(fileInfo(lib.getKey(), lib.getValue()));
            }
            return new JSONObject()
                    .put("metadata", fileInfo(metadataPath, metadata))
                    .put("lib", new JSONArray().put(new JSONObject().put("abi", abi).put("so", so)))
                    .put("versionCode", new JSONObject().put("min", minVersion).put("max", maxVersion))
                    .put("cdnHost", new JSONArray(CDN_HOSTS));
        }
    }
}
