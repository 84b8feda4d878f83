/*
 * Decides whether and how to send the SDK's log files to the server, then zips them, uploads the
 * archive and registers its location with the game host. A server instruction passed to reportLog
 * is saved in MMKV and checked on a worker thread against the upload and network state, which can
 * lead to uploadLogFile; checkNeedRetryReportLog replays the saved instruction later.
 * uploadLogFile raises the shared sIsUploading flag, gotoUploadLogFile builds log.zip through
 * zipLogs and hands it to FileUploadManager, and the completion callback posts the returned uri to
 * a log endpoint. The flag is cleared on each error or response, and the saved instruction is
 * cleared only when the server answers with result 1.
 */
package com.teltatra.sdk.allin.core.allin.log;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ZipUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;

import java.io.File;

import org.json.JSONObject;

public class LogReportManager {

    /**
     * Codes passed to the listeners alongside server and network error codes; 9001 is reported by
     * gotoUploadLogFile when no archive could be built.
     */
    public static final int FILE_UPLOAD_ERRPR_FILE_NOT_EXIST = 9001;
    public static final int FILE_UPLOAD_ERROR_NOT_LOGIN = 9002;
    public static final int FILE_UPLOAD_EXCEPTION = 9003;

    private static final String TAG = "LogReportManager";
    private static final String PREF_KEY_LOG_REPORT = "pref_key_log_report";
    /**
     * Size cap for archives sent without Wi-Fi: 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final long MAX_UPLOAD_FILE_SIZE_NO_WIFI = 5 * 1024 * 1024;

    /**
     * Extra directory zipped next to the SDK log root; an empty value, or a path that does not
     * exist, leaves only the SDK logs in the archive.
     */
    private static String sGameLogDir = "";
    /**
     * Set by uploadLogFile and cleared in each terminal callback; volatile so that
     * checkNeedRetryReportLog, which reads it without the lock, sees those writes.
     */
    private static volatile boolean sIsUploading = false;
    public static String logFlagName = "";

    /**
     * Runs the decision on a ThreadUtil worker and returns at once; a null instruction is dropped
     * without touching the saved record.
     */
    public static void reportLog(JSONObject logUploadJSON) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The check and the claim of an upload are one step, so two answers at once start one upload.
                synchronized (LogReportManager.class) {
                    if (sIsUploading) {
                        Flog.v(TAG, " 当前正在上报log,cancel next step");
                        return;
                    }

                    if (logUploadJSON == null) {
                        Flog.v(TAG, " value is null ,cancel next step");
                        return;
                    }

                    // Saving happens before need_upload and the network are checked, so the latest
                    // server answer always replaces the record, and a skipped upload (no network,
                    // archive too large) still leaves it for checkNeedRetryReportLog.
                    MMKVUtils.saveString("all_in_teltatra_sdk", PREF_KEY_LOG_REPORT,
                            logUploadJSON.toString());
                    try {
                        boolean needUpload = logUploadJSON.optBoolean("need_upload", false);
                        boolean forceUpload = logUploadJSON.optBoolean("force_upload", false);
                        if (!needUpload) {
                            Flog.v(TAG, " 不需要上传 ,cancel next step");
                            return;
                        }

                        if (!NetworkUtil.hasNetwork(AllinBaseManager.getInstance().getContext())) {
                            Flog.v(TAG, " 没有网络，cancel next step");
                            return;
                        }

                        // Forced uploads go out on any network type; without the flag, either
                        // Wi-Fi or a small enough archive is required.
                        if (forceUpload) {
                            Flog.v(TAG, " 当前标记为强制上传，准备上传");
                            uploadLogFile(null);
                            return;
                        }

                        if (NetworkUtil.isWIFIConnected(AllinBaseManager.getInstance().getContext())) {
                            Flog.v(TAG, " 当前标记为非强制上传，但当前为wifi，准备上传");
                            uploadLogFile(null);
                            return;
                        }

                        // On mobile data the logs are zipped here only to measure the size;
                        // uploadLogFile then deletes and rebuilds the archive. Example: a
                        // 4,194,304-byte zip is under 5,242,880 and is sent, while a 6 MB zip is
                        // not, and because the record stays saved, a later checkNeedRetryReportLog
                        // can try again.
                        String zipPath = zipLogs();
                        if (!TextUtils.isEmpty(zipPath)) {
                            if (new File(zipPath).length() <= MAX_UPLOAD_FILE_SIZE_NO_WIFI) {
                                Flog.v(TAG, " 当前标记为非强制上传，当前为非wifi，zip文件大小为：" +
                                        new File(zipPath).length() + " 小于5m，直接上传");
                                uploadLogFile(null);
                                return;
                            }
                        }
                        Flog.v(TAG, " 当前标记为非强制上传，当前为非wifi，zip文件大于5m，等下下次触发上传");
                    } catch (Exception e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Replays the saved instruction. It returns early while an upload runs, when no SDK user id is
     * set, when nothing is saved, or when the saved instruction has need_upload false. reportLog
     * repeats the busy check under the lock, so this unlocked read only avoids needless work.
     */
    public static void checkNeedRetryReportLog() {
        if (sIsUploading) {
            Flog.v(TAG, " 当前正在上报log,cancel next step");
            return;
        }

        if (TextUtils.isEmpty(AllinDataManager.getInstance().getUserData().getSdkUserId())) {
            Flog.v(TAG, " user not login ,cancel next step");
            return;
        }
        String logJSONStr = MMKVUtils.getString("all_in_teltatra_sdk", PREF_KEY_LOG_REPORT, "");
        if (TextUtils.isEmpty(logJSONStr)) {
            Flog.v(TAG, " 无上次上次失败的记录 cancel next step");
            return;
        }

        try {
            // A corrupt saved string throws here and is only logged; the record is not cleared.
            JSONObject jsonObject = new JSONObject(logJSONStr);
            if (!jsonObject.optBoolean("need_upload", false)) {
                Flog.v(TAG, " 不需要上传log,cancel next step ");
                return;
            }
            reportLog(jsonObject);
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
    }

    /**
     * Starts an upload and reports one final code to the listener: the zip or upload error code,
     * the server's result field, or the network exception code. The busy flag is raised before any
     * work, so a reportLog call that arrives meanwhile backs off.
     */
    public static void uploadLogFile(final LogUploadListener logUploadListener) {
        sIsUploading = true;
        final LogUploadListenerWrapper listener = new LogUploadListenerWrapper(logUploadListener);
        gotoUploadLogFile(new UploadListener() {
            @Override
            public void onError(int code, String errorMsg) {
                sIsUploading = false;
                if (listener != null) {
                    listener.onResult(code, errorMsg);
                }

                Flog.e(TAG, "上传log 失败:" + code + "  " + errorMsg);
            }

            @Override
            public void onComplete(String url, String uri) {
                Flog.v(TAG, " log upload success " + url + uri);
                String logApiUrl = "";
                // Logs with no signed-in user are filed by device id. Otherwise they are filed by
                // app id plus any game role parameters, which are appended verbatim with no
                // separator added here.
                if (TextUtils.isEmpty(AllinDataManager.getInstance().getUserData().getSdkUserId())) {
                    logApiUrl = AllinHostConstant.getINS().getHostGame() + "/log/device?" +
                            "app_id=" + AllinDataManager.getInstance().getAppId()
                            + "&deviceId=" + AllinSystemUtils.getDeviceID();
                } else {
                    logApiUrl = AllinHostConstant.getINS().getHostGame() + "/log?" +
                            "app_id=" + AllinDataManager.getInstance().getAppId();
                    String gameRoleParams = FileUploadManager.getGameRoleParams();
                    if (!TextUtils.isEmpty(gameRoleParams)) {
                        logApiUrl += gameRoleParams;
                    }
                }

                KwaiHttp.ins().create(ILogRequest.class)
                        .uploadLogCDNPath(logApiUrl, uri)
                        .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject data) {
                                sIsUploading = false;
                                // A result of 1 clears the saved instruction so
                                // checkNeedRetryReportLog stops replaying it; any other code keeps
                                // it for another attempt.
                                int serverCode = data.optInt("result");
                                String errorMsg = data.optString("error_msg", "");
                                if (serverCode == 1) {
                                    MMKVUtils.saveString("all_in_teltatra_sdk", PREF_KEY_LOG_REPORT, "");
                                }
                                if (listener != null) {
                                    listener.onResult(serverCode, errorMsg);
                                }
                            }

                            @Override
                            public void onFailure(KwaiNetException e) {
                                sIsUploading = false;
                                if (listener != null) {
                                    listener.onResult(e.getErrorCode(), e.getMessage());
                                }
                            }
                        });
            }

            @Override
            public void onResponseProgress(long bytesRead, long contentLength, boolean done) {

            }
        });
    }

    /**
     * 打包并上传日志文件，上传结束后删除本地zip
     */
    public static void gotoUploadLogFile(final UploadListener uploadListener) {
        // The old archive is removed first so each upload carries freshly zipped logs; the exists
        // check then skips zipping only if that delete failed.
        File logFile = new File(AllinBaseManager.getInstance().getAllinRootDir(), "log.zip");
        logFile.delete();
        if (!logFile.exists()) {
            String zipLogPath = zipLogs();
            Flog.d(TAG, "zip log path:" + zipLogPath);
            if (TextUtils.isEmpty(zipLogPath)) {
                // A null listener is allowed here; with no archive the method ends after reporting
                // 9001 and never calls FileUploadManager.
                if (uploadListener != null) {
                    uploadListener.onError(FILE_UPLOAD_ERRPR_FILE_NOT_EXIST, "Log文件不存在");
                }
                return;
            }
        }

        Flog.v(TAG, " 准备上传log文件");
        FileUploadManager.upload(logFile, new UploadListener() {
            @Override
            public void onError(int code, String errorMsg) {
                // The archive is deleted on both outcomes before the caller's listener runs.
                logFile.delete();
                if (uploadListener != null) {
                    uploadListener.onError(code, errorMsg);
                }
            }

            @Override
            public void onComplete(String url, String uri) {
                logFile.delete();
                if (uploadListener != null) {
                    uploadListener.onComplete(url, uri);
                }
            }

            @Override
            public void onResponseProgress(long bytesRead, long contentLength, boolean done) {

            }
        });
    }

    /**
     * Callback contract for FileUploadManager.upload and gotoUploadLogFile; onComplete carries the
     * uploaded file's url and uri, and the uri is what uploadLogFile sends to the log endpoint.
     */
    public interface UploadListener {
        void onComplete(String url, String uri);

        void onError(int code, String errorMsg);

        void onResponseProgress(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Receives the single final result of uploadLogFile; a code of 1 is the one uploadLogFile
     * treats as accepted.
     */
    public interface LogUploadListener {
        void onResult(int code, String errorMsg);
    }

    /**
     * Picks the directories to archive: the AllinLogManager log root every time, plus sGameLogDir
     * when it is non-empty and exists. Returns the archive's absolute path, or an empty string
     * when zipping fails.
     */
    public static String zipLogs() {
        File[] rootLogDirs = null;
        if (!TextUtils.isEmpty(sGameLogDir) && new File(sGameLogDir).exists()) {
            rootLogDirs = new File[2];
            rootLogDirs[0] = new File(AllinLogManager.getInstance().getLogRootPath());
            rootLogDirs[1] = new File(sGameLogDir);
        } else {
            rootLogDirs = new File[1];
            rootLogDirs[0] = new File(AllinLogManager.getInstance().getLogRootPath());
        }
        return zipLogs(rootLogDirs, new File(AllinBaseManager.getInstance().getAllinRootDir()));
    }

    /**
     * Writes destDir/log.zip and replaces any existing file; a null destDir yields an empty string
     * without zipping.
     */
    private static String zipLogs(File[] rootLogDirs, File destDir) {
        if (destDir != null) {
            File file = new File(destDir, "log.zip");
            if (file.exists()) {
                file.delete();
            }
            boolean isSuccess = ZipUtil.zip(rootLogDirs, file);
            if (isSuccess) {
                return file.getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * Takes effect on the next zipLogs call; an empty string stops game logs from being included.
     */
    public static void setGameLogDir(String logDir) {
        sGameLogDir = logDir;
    }

    public static String getsGameLogDir() {
        return sGameLogDir;
    }
}
