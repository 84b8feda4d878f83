/*
 * Sends one log file per call as a multipart POST and reports the outcome through one
 * LogReportManager.UploadListener. upload checks the file, builds a body whose writeTo reports
 * progress as bytes go out, and enqueues the request. handleResponse then turns the HTTP status
 * and the JSON answer into either onComplete or onError. Every failure path goes through onError,
 * so a null listener hears nothing. getGameRoleParams stands apart: it builds a query suffix from
 * the current user and role data.
 */
package com.teltatra.sdk.allin.core.allin.log;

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
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.data.AllinSDKGameData;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/**
 * Uploads a log archive to the backend's file store (getHostGame() + "/log/file", multipart, with
 * the default headers and cookies) and reports where it lies: onComplete(url, uri), where uri is
 * the key ILogRequest hands back. Failures use LogReportManager's codes: 9001 no file, 9002 the
 * store refused the caller (HTTP 401/403), 9003 anything else.
 */
public class FileUploadManager {
    private static final String TAG = "FileUploadManager";

    /**
     * Appended to getHostGame() to form the upload URL.
     */
    public static final String UPLOAD_PATH = "/log/file";

    /**
     * Every upload is labelled application/zip, whatever the file actually holds.
     */
    private static final MediaType ZIP = MediaType.parse("application/zip");

    private FileUploadManager() {
    }

    public static void upload(final File file, final LogReportManager.UploadListener listener) {
        // A null file, a directory, a missing path and a zero-length file are all rejected before
        // any network work. The listener hears FILE_UPLOAD_ERRPR_FILE_NOT_EXIST on the calling
        // thread.
        if (file == null || !file.isFile() || file.length() == 0) {
            Flog.e(TAG, "upload, no file: " + file);
            onError(listener, LogReportManager.FILE_UPLOAD_ERRPR_FILE_NOT_EXIST, "Log文件不存在");
            return;
        }
        try {
            RequestBody fileBody = new ProgressRequestBody(file, listener);
            // Two form parts, in this order: app_id, sent as "" when no app id is known, then the
            // file under the field "file" with its own name.
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("app_id", nonNull(AllinDataManager.getInstance().getAppId()))
                    .addFormDataPart("file", file.getName(), fileBody)
                    .build();
            // If getHostGame() does not form a valid URL, url() throws, and the catch below
            // reports FILE_UPLOAD_EXCEPTION synchronously.
            Request request = KwaiOKHttpManager.getDefaultRequestBuild()
                    .url(AllinHostConstant.getINS().getHostGame() + UPLOAD_PATH)
                    .post(body)
                    .build();
            Flog.d(TAG, "upload " + file.getName() + " (" + file.length() + " bytes) to " + request.url());
            // enqueue returns at once. The callbacks, and so the listener, run on the HTTP
            // client's worker thread, not on the caller's.
            KwaiOKHttpManager.ins().getDefaultOKHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Every network-level failure, such as no connection or a timeout, maps to
                    // FILE_UPLOAD_EXCEPTION.
                    Flog.e(TAG, "upload failed: " + e.getMessage());
                    onError(listener, LogReportManager.FILE_UPLOAD_EXCEPTION, "upload failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    handleResponse(response, listener);
                }
            });
        } catch (Exception e) {
            Flog.e(TAG, "upload exception: " + e.getMessage(), e);
            onError(listener, LogReportManager.FILE_UPLOAD_EXCEPTION, "upload exception: " + e.getMessage());
        }
    }

    private static void handleResponse(Response response, LogReportManager.UploadListener listener) {
        // The try-with-resources closes the response body on every return, including the early
        // error returns.
        try (ResponseBody body = response.body()) {
            int httpCode = response.code();
            // Checked before isSuccessful because 401 and 403 are not successful and would
            // otherwise fall into the generic failure code.
            if (httpCode == 401 || httpCode == 403) {
                onError(listener, LogReportManager.FILE_UPLOAD_ERROR_NOT_LOGIN, "upload refused: http " + httpCode);
                return;
            }
            if (!response.isSuccessful()) {
                onError(listener, LogReportManager.FILE_UPLOAD_EXCEPTION, "upload failed: http " + httpCode);
                return;
            }
            // A missing body becomes "", which the JSONObject constructor rejects. That
            // JSONException reaches the catch below as FILE_UPLOAD_EXCEPTION, and so does a body
            // that is not JSON.
            JSONObject data = new JSONObject(body != null ? body.string() : "");
            String url = data.optString("url");
            String uri = data.optString("uri");
            // Success needs result 1 and a non-empty uri; url may be empty and is still passed on.
            if (data.optInt("result") != 1 || TextUtils.isEmpty(uri)) {
                onError(listener, LogReportManager.FILE_UPLOAD_EXCEPTION,
                        "upload failed: " + data.optInt("result") + " " + data.optString("error_msg"));
                return;
            }
            Flog.d(TAG, "upload done, uri: " + uri);
            if (listener != null) {
                listener.onComplete(url, uri);
            }
        } catch (Exception e) {
            Flog.e(TAG, "upload response exception: " + e.getMessage());
            onError(listener, LogReportManager.FILE_UPLOAD_EXCEPTION, "upload response exception: " + e.getMessage());
        }
    }

    /**
     * The logged-in user's game and role, as a query suffix starting with "&", for the log API:
     * "&game_id=…&role_id=…&server_id=…&zone_id=…&role_name=…". Empty values are left out; ""
     * when there is nothing to add.
     */
    public static String getGameRoleParams() {
        // Example: user id "42", role name "Red Fox" and the other role fields empty give
        // "&game_id=42&role_name=Red+Fox", because URLEncoder turns the space into "+".
        StringBuilder params = new StringBuilder();
        try {
            // If any step throws, the parameters appended so far are kept and returned.
            append(params, "game_id", AllinDataManager.getInstance().getUserData().getSdkUserId());
            AllinSDKGameData gameData = AllinDataManager.getInstance().getGameData();
            if (gameData != null) {
                append(params, "role_id", gameData.roleId);
                append(params, "server_id", gameData.serverId);
                append(params, "zone_id", gameData.zoneId);
                append(params, "role_name", gameData.roleName);
            }
        } catch (Exception e) {
            Flog.e(TAG, "getGameRoleParams exception: " + e.getMessage());
        }
        return params.toString();
    }

    /**
     * Declared to throw IOException because URLEncoder.encode with a charset name can throw
     * UnsupportedEncodingException, a subclass of it.
     */
    private static void append(StringBuilder params, String key, String value) throws IOException {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        params.append('&').append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Error codes and messages reach only a non-null listener; a null one is skipped without
     * notice.
     */
    private static void onError(LogReportManager.UploadListener listener, int code, String msg) {
        if (listener != null) {
            listener.onError(code, msg);
        }
    }

    /**
     * The file as a request body that reports how much of it has been written.
     */
    private static class ProgressRequestBody extends RequestBody {
        private final File file;
        private final LogReportManager.UploadListener listener;

        ProgressRequestBody(File file, LogReportManager.UploadListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return ZIP;
        }

        @Override
        public long contentLength() {
            // Read from the file on each call, so the declared length and the progress total
            // reflect the file as it is when the body is written.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            long written = 0;
            try (Source source = Okio.source(file)) {
                long read;
                // Reads at most 8192 bytes straight into the sink's buffer and flushes each chunk,
                // so each progress report counts bytes already pushed to the stream.
                while ((read = source.read(sink.buffer(), 8192)) != -1) {
                    sink.flush();
                    written += read;
                    if (listener != null) {
                        // The done flag is true only once the count reaches the length. For
                        // example, a 20000-byte file read in 8192-byte chunks reports 8192, 16384,
                        // then 20000 with true.
                        listener.onResponseProgress(written, total, written == total);
                    }
                }
            }
        }
    }
}
