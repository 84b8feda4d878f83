/*
 * Sets up the Aegon and Hodor download libraries once and queues resource downloads with Hodor,
 * passing each task's status changes on to an IKwaiFileDownloadListener. init does the setup when
 * given a context and routes Hodor's log output into Flog. start builds a ResourceDownloadTask
 * keyed by an MD5 of the first URL and the save path. It sets MD5 checking, a speed cap and
 * retries, attaches a callback for that task and submits it. The callback turns numeric task
 * states into listener calls and keeps a flag so the start event is logged once per run.
 */
package com.teltatra.sdk.allin.comp.hotfix.downloader;

import android.content.Context;
import android.widget.Toast;

import com.kuaishou.aegon.Aegon;
import com.kwai.video.hodor.Hodor;
import com.kwai.video.hodor.HodorConfig;
import com.kwai.video.hodor.KlogObserver;
import com.kwai.video.hodor.ResourceDownloadTask;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.utils.MD5Utils;
import com.velbeno.utility.GlobalConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

public class KwaiDownloadManager {

    /**
     * Created lazily by getInstance on its first call; every later call returns that same object.
     */
    private static KwaiDownloadManager instance = null;
    private static final String TAG = "KwaiDownloadManager";

    public static KwaiDownloadManager getInstance() {
        if (instance == null) {
            instance = new KwaiDownloadManager();
        }
        return instance;
    }

    /**
     * Hashes url, an underscore and savePath together, so the same first URL and path always give
     * the same key. For url "a" and savePath "/b" the digest is taken of "a_/b". The same key
     * names the cache entry removed when the task completes.
     */
    private String generateCacheKey(String url, String savePath) {
        return MD5Utils.getMd5Digest(url + "_" + savePath);
    }

    /**
     * Called only right after Hodor is initialized in init, so the observer is registered once per
     * initialization.
     */
    private static void setLogCallback() {
        KlogObserver.KlogParam klogParam = new KlogObserver.KlogParam();
        klogParam.logCb = new KlogObserver() {
            @Override
            public void onLog(int logLevel, final byte[] msg) {
                try {
                    // Levels 0 to 3 map to debug, info, warning and error, and any other level is
                    // logged as verbose. A failure decoding the bytes as UTF-8 is caught and
                    // printed rather than thrown.
                    switch (logLevel) {
                        case 0:
                            Flog.d(TAG, new String(msg, "UTF-8"));
                            break;
                        case 1:
                            Flog.i(TAG, new String(msg, "UTF-8"));
                            break;
                        case 2:
                            Flog.w(TAG, new String(msg, "UTF-8"));
                            break;
                        case 3:
                            Flog.e(TAG, new String(msg, "UTF-8"));
                            break;
                        default:
                            Flog.v(TAG, new String(msg, "UTF-8"));
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        klogParam.logLevel = 0;
        HodorConfig.setKlogParam(klogParam);
    }

    /**
     * A null context does nothing. Aegon is set up before Hodor, and each is skipped when it
     * already reports being initialized, so repeated calls do not reinitialize either one.
     */
    public void init(Context context) {
        if (context != null) {
            try {
                if (!Aegon.isInitialized()) {
                    // 第三个参数为缓存路径：外部缓存目录下的 Aegon
                    Aegon.initialize(context, "{}", Objects.requireNonNull(context.getExternalCacheDir()).getAbsolutePath() + File.separator + "Aegon", null);
                    GlobalConfig.setApplicationContext(context);
                }
                if (!Hodor.isInitialized()) {
                    Hodor.initialize(context, null, null);
                    setLogCallback();
                }
            } catch (Exception e) {
                // Any exception ends both setups at once, since they share one try. This includes
                // the NullPointerException from requireNonNull when there is no external cache
                // directory. The user then sees a long toast asking them to free storage.
                Toast.makeText(context, "内存不足，请清理手机存储空间", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the first URL feeds the cache key, so a null or empty array throws before any task is
     * built. All URLs are still passed to the task.
     */
    public void start(String[] downloadUrls, String savePath, String md5, IKwaiFileDownloadListener listener) {
        submitTask(downloadUrls, savePath, md5, generateCacheKey(downloadUrls[0], savePath), listener);
    }

    private void submitTask(String[] downloadUrls, String savePath, String md5, String cacheKey,
                            IKwaiFileDownloadListener listener) {
        // The task gets an empty header map along with the URL list and the cache key.
        ResourceDownloadTask task = new ResourceDownloadTask(downloadUrls, new
                HashMap<>(), cacheKey);
        // 下载文件落地后的保存路径
        task.setExpectSavePath(savePath);
        // 取消下载是否删除缓存
        task.setDeleteCacheOnCancel(false);
        // 文件落地后保存方式
        task.setSaveMode(2);

        // 开启下载完成文件md5校验
        task.setEnableMd5sumVerify(true);

        // 最大下载速度kbps
        task.setMaxSpeedKbps(2 * 1024 * 1024);

        task.setMd5sum(md5); // 设置期望md5

        task.setTaskMaxRetryCount(3); // 设置最大重试次数

        // The callback is attached before submitIfNotInQueue, so it is already in place when the
        // task is queued.
        setCallback(task, listener);
        // 添加下载任务
        task.submitIfNotInQueue();
    }

    /**
     * A null task gets no callback. Each task gets its own callback object, so the started flag
     * below belongs to one task. With a null listener every event is still logged.
     */
    private void setCallback(final ResourceDownloadTask baseTask, final IKwaiFileDownloadListener listener) {
        if (baseTask == null) {
            return;
        }
        baseTask.setResourceDownloadCallback(new ResourceDownloadTask.ResourceDownloadCallback() {
            // True from the first state-0 report until state 1, 2 or 3 resets it. State 4 leaves
            // it set, so continuing after that state does not log onStart again.
            private boolean started = false;

            private void resetCallbackStatus() {
                this.started = false;
            }

            public void onTaskStatusChanged(ResourceDownloadTask.TaskInfo taskInfo) {
                long progressBytes = taskInfo.getProgressBytes();
                long totalBytes = taskInfo.getTotalBytes();
                int taskState = taskInfo.getTaskState();
                switch (taskState) {
                    // State 1 first clears the cache entry under the task's key, then passes the
                    // task info's cache file path to completed.
                    case 1: {
                        resetCallbackStatus();
                        if (baseTask != null) {
                            Hodor.instance().deleteCacheByKey(baseTask.getCacheKey(), 1);
                        }
                        onComplete(taskInfo.getCacheFilePath());
                        break;
                    }
                    case 3: {
                        resetCallbackStatus();
                        onFailed(taskInfo.getErrorCode(), taskInfo.getErrorMsg());
                        break;
                    }
                    // State 0 forwards progress only when both byte counts are positive, so a
                    // report with 0 bytes done or a total of 0 sends nothing. The speed passed on
                    // is the kbps value.
                    case 0: {
                        if (!started) {
                            onStart();
                            started = true;
                        }
                        // rate > 0 下载中
                        if (progressBytes > 0 && totalBytes > 0) {
                            onProgress(progressBytes, totalBytes, taskInfo.getCurrentSpeedKbps());
                        }
                        break;
                    }
                    // State 2 resets the flag but is only logged; the listener is not told about
                    // it.
                    case 2: {
                        resetCallbackStatus();
                        onCancel();
                        break;
                    }
                    // State 4 forwards the byte counts to paused. Any state value not handled here
                    // is ignored.
                    case 4: {
                        onPause(progressBytes, totalBytes);
                        break;
                    }
                    default:
                        break;
                }
            }

            public void onCdnReport(ResourceDownloadTask.TaskInfo taskInfo) {
                Flog.d(TAG, "onCdnReport");
            }

            private void onProgress(long progress, long total, long currentSpeedKbps) {
                Flog.d(TAG, "onProgress:" + progress + "/" + total + ", speed = " + currentSpeedKbps);
                if (listener != null) {
                    listener.progress(progress, total, currentSpeedKbps);
                }
            }

            private void onPause(long progress, long total) {
                Flog.d(TAG, "onPause");
                if (listener != null) {
                    listener.paused(progress, total);
                }
            }

            // The URL in the log comes from the task's current info and is empty when there is
            // none.
            private void onComplete(String filePath) {
                String url = getCurrentUrl();
                Flog.d(TAG, "completed: downloadUrl: " + url + "filePath: " + filePath);
                if (listener != null) {
                    listener.completed(filePath);
                }
            }

            private void onFailed(int errorCode, String errorReason) {
                Flog.d(TAG, "errorCode: " + errorCode + ", reason: " + errorReason);
                if (listener != null) {
                    listener.error(errorCode, errorReason);
                }
            }

            private void onStart() {
                Flog.d(TAG, "onStart");
            }

            private void onCancel() {
                Flog.d(TAG, "onCancel");
            }

            private String getCurrentUrl() {
                ResourceDownloadTask.TaskInfo info = baseTask.getTaskInfo();
                return info != null ? info.getCurrentUrl() : "";
            }
        });
    }
}
