package com.teltatra.sdk.allin.internaltools.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.filedownloader.BaseDownloadTask;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.filedownloader.FileDownloadLargeFileListener;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.filedownloader.FileDownloader;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.utils.MD5Utils;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one file for the game at a time into &lt;files&gt;/allin_download (or the given
 * filePath) and checks it against the md5 given. Everything is answered under "startDownload":
 * code 1 with {status:"progress", progress, soFarBytes, totalBytes} while it runs and {status:
 * "completed", filePath, md5} at the end; 20053 bad parameters or a download already running,
 * 20054 download failed, 20055 md5 mismatch (the file is deleted), 20056 cancelled.
 */
public class DownloadDelegate {

    private static final String TAG = "DownloadDelegate";
    private static final String FUNC = "startDownload";

    public static final int CODE_DOWNLOAD_PARAM_INVALID = 20053;
    public static final int CODE_DOWNLOAD_FAILED = 20054;
    public static final int CODE_DOWNLOAD_MD5_MISMATCH = 20055;
    public static final int CODE_DOWNLOAD_CANCELLED = 20056;

    private static final String DOWNLOAD_DIR = "allin_download";

    private static BaseDownloadTask sCurrentTask;

    public static synchronized void startDownload(Map<String, Object> params) {
        Object urlValue = params == null ? null : params.get("url");
        String url = urlValue instanceof String ? (String) urlValue : null;
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            callback(CODE_DOWNLOAD_PARAM_INVALID, "url must be an http(s) url", null);
            return;
        }
        if (sCurrentTask != null) {
            callback(CODE_DOWNLOAD_PARAM_INVALID, "a download is already running", null);
            return;
        }
        Object md5Value = params.get("md5");
        final String md5 = md5Value == null ? "" : String.valueOf(md5Value).trim();
        final File target = targetFile(url, md5, params.get("filePath"));
        if (target == null) {
            callback(CODE_DOWNLOAD_PARAM_INVALID, "no place to save the file", null);
            return;
        }
        // A file already there with the expected md5 is not downloaded again.
        if (!TextUtils.isEmpty(md5) && target.isFile()) {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    if (md5.equalsIgnoreCase(fileMd5(target))) {
                        completed(target, md5);
                    } else {
                        target.delete();
                        ThreadUtil.executeUI(new Runnable() {
                            @Override
                            public void run() {
                                download(url, md5, target);
                            }
                        });
                    }
                }
            });
            return;
        }
        download(url, md5, target);
    }

    private static synchronized void download(String url, final String md5, final File target) {
        if (sCurrentTask != null) {
            callback(CODE_DOWNLOAD_PARAM_INVALID, "a download is already running", null);
            return;
        }
        Flog.d(TAG, "startDownload " + url + " -> " + target);
        sCurrentTask = FileDownloader.getImpl().create(url)
                .setPath(target.getAbsolutePath())
                .setAutoRetryTimes(1)
                .setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        progress(task, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("status", "progress");
                            data.put("soFarBytes", soFarBytes);
                            data.put("totalBytes", totalBytes);
                            data.put("progress", totalBytes > 0 ? (int) (soFarBytes * 100 / totalBytes) : 0);
                        } catch (JSONException ignored) {
                        }
                        callback(1, "downloading", data);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        finish(task);
                        callback(CODE_DOWNLOAD_CANCELLED, "download cancelled", null);
                    }

                    @Override
                    protected void completed(final BaseDownloadTask task) {
                        if (TextUtils.isEmpty(md5)) {
                            finish(task);
                            ThreadUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    DownloadDelegate.completed(target, fileMd5(target));
                                }
                            });
                            return;
                        }
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                String actual = fileMd5(target);
                                finish(task);
                                if (md5.equalsIgnoreCase(actual)) {
                                    DownloadDelegate.completed(target, actual);
                                } else {
                                    Flog.w(TAG, "md5 mismatch, expected " + md5 + " got " + actual);
                                    target.delete();
                                    callback(CODE_DOWNLOAD_MD5_MISMATCH, "md5 mismatch: expected " + md5 + ", got " + actual, null);
                                }
                            }
                        });
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        finish(task);
                        callback(CODE_DOWNLOAD_FAILED, "download failed: " + (e == null ? "" : e.getMessage()), null);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        finish(task);
                        callback(CODE_DOWNLOAD_PARAM_INVALID, "the file is already being downloaded", null);
                    }
                });
        sCurrentTask.start();
    }

    /**
     * Stops the running download; it answers 20056. The downloader can only pause all of its
     * tasks, so an app upgrade download running at the same time pauses too.
     */
    public static synchronized void cancelDownload() {
        if (sCurrentTask == null) {
            Flog.d(TAG, "cancelDownload: nothing running");
            return;
        }
        FileDownloader.getImpl().pauseAll();
    }

    private static synchronized void finish(BaseDownloadTask task) {
        if (sCurrentTask == task) {
            sCurrentTask = null;
        }
    }

    private static void completed(File target, String md5) {
        JSONObject data = new JSONObject();
        try {
            data.put("status", "completed");
            data.put("filePath", target.getAbsolutePath());
            data.put("md5", md5 == null ? "" : md5);
        } catch (JSONException ignored) {
        }
        callback(1, "success", data);
    }

    /**
     * The given filePath, else &lt;files&gt;/allin_download/&lt;md5 or url hash&gt;_&lt;name in the url&gt;.
     */
    private static File targetFile(String url, String md5, Object filePath) {
        if (filePath instanceof String && !TextUtils.isEmpty((String) filePath)) {
            return new File((String) filePath);
        }
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            return null;
        }
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = "download";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String prefix = TextUtils.isEmpty(md5) ? MD5Utils.getMd5Digest(url) : md5.toLowerCase();
        return new File(new File(context.getFilesDir(), DOWNLOAD_DIR), prefix + "_" + name);
    }

    private static String fileMd5(File file) {
        try {
            return MD5Utils.toHexString(MD5Utils.getFileMD5Digest(file));
        } catch (Exception e) {
            Flog.e(TAG, "md5 of " + file + " failed: " + e.getMessage());
            return "";
        }
    }

    private static void callback(int code, String msg, JSONObject data) {
        BaseWrapperManager.getInstance().wrapperCallback("commonComp", FUNC, code, msg, data);
    }
}
