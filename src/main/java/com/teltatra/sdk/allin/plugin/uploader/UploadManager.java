/*
 * Uploads one local file as a multipart POST to the configured host and tells an OnUploadListener
 * how it went. upload checks init and the file, builds the form with values fetched by key from
 * the config's listener, and enqueues the call. handleResponse turns the answer into a result
 * code: 1 with resourceId and url on success. Each outcome path ends in complete, which, like
 * ProgressBody, posts to the listener on the main thread. init must run before upload, or the
 * upload ends with CODE_NOT_INIT.
 */
package com.teltatra.sdk.allin.plugin.uploader;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiOKHttpManager;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Call;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Callback;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.MediaType;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.MultipartBody;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.RequestBody;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Response;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.ResponseBody;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.plugin.uploader.listener.OnUploadListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/**
 * Uploads a local file to the game's file store: POST {hostGame}/upload/file, multipart with
 * app_id, game_id, task_id and the file. The request's map must hold "localFilePath"; "taskId"
 * names the task in the callbacks (a new id when missing). Progress and the end are told on the
 * main thread.
 */
public class UploadManager {
    private static final String TAG = "UploadManager";

    static final String UPLOAD_PATH = "/upload/file";

    /**
     * init has not run.
     */
    static final int CODE_NOT_INIT = 20301;
    /**
     * localFilePath is missing or names no readable file.
     */
    static final int CODE_NO_FILE = 20302;
    /**
     * The upload did not get through, or its answer could not be read.
     */
    static final int CODE_UPLOAD_FAILED = 20303;

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private UploaderInitConfig config;

    private static class Holder {
        private static final UploadManager INS = new UploadManager();
    }

    public static UploadManager getInstance() {
        return Holder.INS;
    }

    private UploadManager() {
    }

    public void init(UploaderInitConfig config) {
        this.config = config;
    }

    public void upload(Context context, Map<String, Object> params, final OnUploadListener listener) {
        Object taskIdObj = params == null ? null : params.get("taskId");
        // The id is worked out before any check, so even an early failure reports under it; a
        // missing or empty taskId gets a random UUID.
        final String taskId = taskIdObj == null || TextUtils.isEmpty(String.valueOf(taskIdObj))
                ? UUID.randomUUID().toString() : String.valueOf(taskIdObj);
        // An empty host also counts as not initialised.
        if (config == null || TextUtils.isEmpty(config.getHost())) {
            complete(listener, taskId, CODE_NOT_INIT, "uploader is not initialised", null);
            return;
        }
        Object pathObj = params == null ? null : params.get("localFilePath");
        final File file = pathObj == null ? null : new File(String.valueOf(pathObj));
        // A missing, directory or unreadable path ends here with CODE_NO_FILE and makes no network
        // call.
        if (file == null || !file.isFile() || !file.canRead()) {
            complete(listener, taskId, CODE_NO_FILE, "no file at localFilePath " + pathObj, null);
            return;
        }
        // Any exception while building or enqueuing the request is reported as CODE_UPLOAD_FAILED
        // instead of being thrown to the caller.
        try {
            // The file part streams through ProgressBody, so progress is told as OkHttp writes the
            // body, not while the form is built.
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("app_id", getParam("getAppId"))
                    .addFormDataPart("game_id", getParam("getGameId"))
                    .addFormDataPart("task_id", taskId)
                    .addFormDataPart("file", file.getName(), new ProgressBody(file, taskId, listener))
                    .build();
            // The game token goes in a header, while the app and game ids go in the form; all
            // three come from getParam.
            Request request = KwaiOKHttpManager.getDefaultRequestBuild()
                    .url(config.getHost() + UPLOAD_PATH)
                    .header("game-token", getParam("getGameToken"))
                    .post(body)
                    .build();
            Flog.d(TAG, "upload " + taskId + ": " + file.getName() + " (" + file.length() + " bytes)");
            // enqueue runs the call off the caller's thread; each callback ends in complete, which
            // moves the listener call to the main thread.
            KwaiOKHttpManager.ins().getDefaultOKHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    complete(listener, taskId, CODE_UPLOAD_FAILED, "upload failed: " + e.getMessage(), null);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    handleResponse(response, taskId, listener);
                }
            });
        } catch (Exception e) {
            Flog.e(TAG, "upload " + taskId + " exception: " + e.getMessage());
            complete(listener, taskId, CODE_UPLOAD_FAILED, "upload exception: " + e.getMessage(), null);
        }
    }

    private void handleResponse(Response response, String taskId, OnUploadListener listener) {
        // try-with-resources closes the body on every path; the body is read before the status
        // check, so it is consumed even on failure.
        try (ResponseBody body = response.body()) {
            String text = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                // The HTTP status itself becomes the code, for example 500 for a server error.
                complete(listener, taskId, response.code(), "upload failed: http " + response.code(), null);
                return;
            }
            // Text that is not JSON throws here and lands in the catch below as
            // CODE_UPLOAD_FAILED.
            JSONObject answer = new JSONObject(text);
            int result = answer.optInt("result", -1);
            // Success needs result 1 and a non-empty resourceId. A missing result reads as -1 and
            // is passed on as the code, and result 1 without an id becomes CODE_UPLOAD_FAILED.
            if (result != 1 || TextUtils.isEmpty(answer.optString("resourceId"))) {
                complete(listener, taskId, result == 1 ? CODE_UPLOAD_FAILED : result,
                        answer.optString("error_msg", "no resourceId"), null);
                return;
            }
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("resourceId", answer.optString("resourceId"));
            resultMap.put("url", answer.optString("url"));
            // Code 1 marks success, matching the server's result value.
            complete(listener, taskId, 1, "", resultMap);
        } catch (Exception e) {
            complete(listener, taskId, CODE_UPLOAD_FAILED, "upload answer unreadable: " + e.getMessage(), null);
        }
    }

    private static void complete(final OnUploadListener listener, final String taskId, final int code,
                                 final String msg, final Map<String, Object> result) {
        Flog.d(TAG, "upload " + taskId + " complete: " + code + " " + msg);
        if (listener != null) {
            ThreadUtil.executeUI(() -> listener.onComplete(taskId, code, msg, result));
        }
    }

    private String getParam(String key) {
        // Asks the config's listener for the key; no listener or a null value gives "", so the
        // form part is never null.
        Object value = config.getListener() == null ? null : config.getListener().getParam(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The file as a request body that tells the listener how much has been sent, at most once per
     * whole percent.
     */
    private static class ProgressBody extends RequestBody {
        private final File file;
        private final String taskId;
        private final OnUploadListener listener;

        ProgressBody(File file, String taskId, OnUploadListener listener) {
            this.file = file;
            this.taskId = taskId;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            long written = 0;
            // Starts at -1 so the first chunk always reports, even at 0%.
            int lastPercent = -1;
            try (Source source = Okio.source(file)) {
                long read;
                while ((read = source.read(sink.buffer(), 8192)) != -1) {
                    // Flushing after each chunk passes it on from the sink's buffer before it is
                    // counted as written.
                    sink.flush();
                    written += read;
                    // An empty file reports 100 at once and avoids dividing by zero. For example,
                    // 100000 bytes after one 8192-byte read gives 8192*100/100000 = 8, so 8% is
                    // told.
                    int percent = total <= 0 ? 100 : (int) (written * 100 / total);
                    // Only a change in whole percent is posted, so one write sends at most 101
                    // updates.
                    if (percent != lastPercent && listener != null) {
                        lastPercent = percent;
                        final double progress = percent / 100.0;
                        ThreadUtil.executeUI(() -> listener.onProgress(taskId, progress));
                    }
                }
            }
        }
    }
}
