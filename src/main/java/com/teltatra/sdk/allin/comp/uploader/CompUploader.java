/*
 * Wraps the upload plugin as a lazily created singleton SDK component. init configures
 * UploadManager with the game host and a listener that supplies the app id, SDK user id and token
 * when the plugin asks for them by key. upload forwards caller params and turns progress and
 * completion events into JSON callbacks sent through the wrapper manager under
 * commonComp/onUploadListener. feedback flattens its params to strings and tags them with a fresh
 * reportId. On a worker thread it then zips the log directory, uploads the zip and reports the
 * feedback event, adding the uploaded resource id to reportLogfiles when there is one.
 */
package com.teltatra.sdk.allin.comp.uploader;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ZipUtil;
import com.teltatra.sdk.allin.common_comp.CommonCompTemplate;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.log.AllinLogManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.plugin.uploader.UploadManager;
import com.teltatra.sdk.allin.plugin.uploader.UploaderInitConfig;
import com.teltatra.sdk.allin.plugin.uploader.listener.OnUploadListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompUploader extends CommonCompTemplate {

    private static final String TAG = "CompUploader";

    private static final String EVENT_FEEDBACK_REPORT = "allin_sdk_feedBack_report";

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates INS exactly once, even when several threads make that first call at the same time.
     */
    private static class Holder {
        private static final CompUploader INS = new CompUploader();
    }

    public static CompUploader getInstance() {
        return Holder.INS;
    }

    private CompUploader() {

    }

    @Override
    public String getName() {
        return "comp-uploader";
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }

    @Override
    public void attachBaseContext(Context context, String compId) {

    }

    @Override
    public void init() {
        super.init();
        UploaderInitConfig config = new UploaderInitConfig()
                .setHost(AllinHostConstant.getINS().getHostGame())
                .setListener(new UploaderInitConfig.IDynamicParamListener() {
                    @Override
                    public Object getParam(String key) {
                        // The plugin queries values by key string, and any unrecognized key gets
                        // null. User id and token are read from AllinDataManager at each query, so
                        // they reflect the user data at that moment rather than at init time.
                        if ("getAppId".equals(key)) {
                            return AllinDataManager.getInstance().getAppId();
                        } else if ("getGameId".equals(key)) {
                            return AllinDataManager.getInstance().getUserData().getSdkUserId();
                        } else if ("getGameToken".equals(key)) {
                            return AllinDataManager.getInstance().getUserData().getSdkToken();
                        }
                        return null;
                    }
                });
        UploadManager.getInstance().init(config);
    }

    public void upload(Map<String, Object> params) {
        UploadManager.getInstance().upload(
                AllinBaseManager.getInstance().getContext(), params, new OnUploadListener() {
                    @Override
                    public void onProgress(String taskId, double progress) {
                        // Progress events are always forwarded with code 1 and an empty message.
                        // The payload is {"callback":"onProgress","result":{"taskId","progress"}}.
                        // If a put throws, the partly filled object is still sent.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("callback", "onProgress");
                            JSONObject result = new JSONObject();
                            result.put("taskId", taskId);
                            result.put("progress", progress);
                            jsonObject.put("result", result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        BaseWrapperManager.getInstance().wrapperCallback(
                                "commonComp",
                                "onUploadListener",
                                1,
                                "",
                                jsonObject
                        );
                    }

                    @Override
                    public void onComplete(String taskId, int code, String msg, Map<String, Object> result) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("callback", "onComplete");
                            JSONObject callbackResult = new JSONObject();
                            callbackResult.put("taskId", taskId);
                            // resourceId is added only when the plugin returns a result map.
                            // String.valueOf turns a missing key into the text "null".
                            if (result != null) {
                                callbackResult.put("resourceId", String.valueOf(result.get("resourceId")));
                            }
                            jsonObject.put("result", callbackResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Unlike onProgress, the plugin's own code and msg are passed through
                        // unchanged.
                        BaseWrapperManager.getInstance().wrapperCallback(
                                "commonComp",
                                "onUploadListener",
                                code,
                                msg,
                                jsonObject
                        );
                    }

                }
        );
    }

    // tools问题反馈
    public void feedback(final Map<String, Object> paramsMap) {
        // Feedback needs a non-empty map with a non-null reportType; otherwise it only logs and
        // returns.
        if (paramsMap == null || paramsMap.isEmpty()) {
            Flog.e(TAG, "feedback params is null or empty");
            return;
        }
        if (paramsMap.get("reportType") == null) {
            Flog.e(TAG, "feedback params " + "reportType" + " is null");
            return;
        }
        Object extend = paramsMap.get("extend");
        // A missing or non-map extend is replaced with an empty string in the caller's map itself,
        // so the map must accept puts.
        if (!(extend instanceof Map)) {
            Flog.e(TAG, "feedback params " + "extend" + " not dictionary type");
            paramsMap.put("extend", "");
        }
        // Builds a string-only copy. Maps become JSON object text, lists become JSON array text,
        // null becomes "", and anything else uses toString. A failed JSON conversion leaves "".
        // Example: {"reportType":2,"extend":{"k":"v"}} becomes
        // {"reportType":"2","extend":"{\"k\":\"v\"}"} before reportId is added.
        final Map<String, Object> finalParamsMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
            String key = entry.getKey();
            Object rawValue = entry.getValue();
            String value = "";
            if (rawValue instanceof Map) {
                try {
                    JSONObject jsonObject = new JSONObject((Map) rawValue);
                    value = jsonObject.toString();
                } catch (Exception e) {
                    Flog.e(TAG, "feedback map to json exception:" + e.getMessage());
                }
            } else if (rawValue instanceof List) {
                try {
                    JSONArray jsonArray = new JSONArray((List<Object>) rawValue);
                    value = jsonArray.toString();
                } catch (Exception e) {
                    Flog.e(TAG, "feedback list to json exception:" + e.getMessage());
                }
            } else if (rawValue != null) {
                value = rawValue.toString();
            }
            finalParamsMap.put(key, value);
        }
        // reportId is put after the copy loop, so it overrides any reportId the caller passed.
        finalParamsMap.put("reportId", UUID.randomUUID().toString());
        // Zipping the logs and waiting for the upload run off the calling thread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                reportWithSDKLog(finalParamsMap);
            }
        });
    }

    /**
     * One fresh taskId serves as both the upload task id and the zip file name suffix,
     * log_<taskId>.zip.
     */
    private void reportWithSDKLog(final Map<String, Object> paramsMap) {
        String taskId = UUID.randomUUID().toString();
        Flog.d(TAG, "uploadSDKLog taskId: " + taskId);
        final String zipFilePath = zipLogs(taskId);
        // If zipping fails, the feedback event is still reported, just without a log resource id.
        if (TextUtils.isEmpty(zipFilePath)) {
            Flog.e(TAG, "failed to uploadSDKLog while zipFilePath is empty");
            Reporter.report(getName(), getVersion(), EVENT_FEEDBACK_REPORT, paramsMap);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        params.put("localFilePath", zipFilePath);
        UploadManager.getInstance().upload(AllinBaseManager.getInstance().getContext(), params, new OnUploadListener() {
            @Override
            public void onProgress(String taskId, double progress) {
                //do nothing
            }

            @Override
            public void onComplete(String taskId, int code, String msg, Map<String, Object> result) {
                Flog.d(TAG, "uploadSDKLog onComplete code:" + code + " msg:" + msg + " taskId: " + taskId);
                // Only code 1 with a non-empty resourceId extends reportLogfiles. Any other
                // completion still reports the event unchanged below.
                if (code == 1 && result != null) {
                    Object resourceIdObj = result.get("resourceId");
                    String resourceId = resourceIdObj == null ? "" : String.valueOf(resourceIdObj);
                    if (!TextUtils.isEmpty(resourceId)) {
                        JSONArray array = new JSONArray();
                        try {
                            // An existing reportLogfiles value is parsed as a JSON array and the
                            // new id is appended: "[\"r1\"]" plus r2 gives "[\"r1\",\"r2\"]". If
                            // the value does not parse, the array stays empty and the field ends
                            // up holding only the new id.
                            if (paramsMap.containsKey("reportLogfiles")) {
                                String logFiles = String.valueOf(paramsMap.get("reportLogfiles"));
                                array = new JSONArray(logFiles);
                            }
                        } catch (JSONException e) {
                            //do nothing
                        }
                        array.put(resourceId);
                        paramsMap.put("reportLogfiles", array.toString());
                    }
                }
                // The report is sent on every completion, whatever the code, and the local zip is
                // deleted only afterwards.
                Reporter.report(getName(), getVersion(), EVENT_FEEDBACK_REPORT, paramsMap);
                File file = new File(zipFilePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Zips the whole log root directory into the SDK root directory. It returns the zip's absolute
     * path, or "" on failure, which reportWithSDKLog checks with isEmpty.
     */
    private static String zipLogs(String prefix) {
        File file = new File(AllinLogManager.getInstance().getLogRootPath());
        File targetFile = new File(AllinBaseManager.getInstance().getAllinRootDir(), "log_" + prefix + ".zip");
        boolean zipResult = ZipUtil.zip(new File[]{file}, targetFile);
        if (zipResult) {
            return targetFile.getAbsolutePath();
        }
        return "";
    }
}
