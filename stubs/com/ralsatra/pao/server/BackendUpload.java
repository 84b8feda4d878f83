// Part of the stand-in for the SDK's backend (see BackendServer): the uploader's file store.
package com.ralsatra.pao.server;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * POST {hostGame}/upload/file (com.teltatra.sdk.allin.plugin.uploader.UploadManager), multipart
 * app_id, game_id, task_id and the part "file": keeps the file and answers
 * {"result":1,"error_msg":"","resourceId","url"}; GET /game/upload/file?resource_id= gives it
 * back. The caller must be identified (device id cookie or game id).
 */
public final class BackendUpload {

    /** The files received, oldest first. */
    static final List<Stored> FILES = new CopyOnWriteArrayList<>();

    private BackendUpload() {
    }

    /** The bytes of an uploaded file, null when there is none with that id. */
    public static byte[] file(String resourceId) {
        for (Stored stored : FILES) {
            if (stored.resourceId.equals(resourceId)) {
                return stored.bytes;
            }
        }
        return null;
    }

    static void handle(BackendExchange ex) throws Exception {
        if ("GET".equals(ex.method)) {
            download(ex);
        } else {
            upload(ex);
        }
    }

    private static void upload(BackendExchange ex) throws Exception {
        if (ex.deviceId() == null && isEmpty(ex.form.get("game_id"))) {
            ex.json(401, error(BackendApi.RESULT_NOT_IDENTIFIED, "no device id or login"));
            return;
        }
        if (isEmpty(ex.form.get("app_id"))) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "app_id is required"));
            return;
        }
        BackendExchange.Upload file = ex.files.get("file");
        if (file == null || file.bytes.length == 0) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "a non-empty part \"file\" is required"));
            return;
        }
        String resourceId = UUID.randomUUID().toString().replace("-", "");
        FILES.add(new Stored(resourceId, ex.form.get("app_id"), ex.form.get("task_id"), file.fileName, file.bytes));
        ex.json(200, new JSONObject().put("result", BackendApi.RESULT_OK).put("error_msg", "")
                .put("resourceId", resourceId).put("url", ex.origin() + "/game/upload/file?resource_id=" + resourceId));
    }

    private static void download(BackendExchange ex) throws Exception {
        byte[] bytes = file(ex.param("resource_id"));
        if (bytes == null) {
            ex.json(404, error(BackendApi.RESULT_NOT_FOUND, "no such resource"));
        } else {
            ex.send(200, "application/octet-stream", bytes);
        }
    }

    private static JSONObject error(int result, String message) throws Exception {
        return new JSONObject().put("result", result).put("error_msg", message);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** One received file. */
    static final class Stored {
        final String resourceId;
        final String appId;
        final String taskId;
        final String fileName;
        final byte[] bytes;

        Stored(String resourceId, String appId, String taskId, String fileName, byte[] bytes) {
            this.resourceId = resourceId;
            this.appId = appId;
            this.taskId = taskId;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }
}
