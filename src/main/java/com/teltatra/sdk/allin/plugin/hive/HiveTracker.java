/*
 * Collects tracked events into a single queue and uploads them in batches, with every step run on
 * one executor thread. track and init post their work to that thread. Each record is built from
 * the config and the event's parameters and stamped with a per-device counter. scheduleFlush keeps
 * at most one timer pending, and flush empties the queue into requests of MAX_BATCH_COUNT records.
 * Upload callbacks are posted back to the executor, where a failed batch returns to the head of
 * the queue and a retry is scheduled with a growing delay. Stopping the game activity posts a
 * flush.
 */
package com.teltatra.sdk.allin.plugin.hive;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.plugin.hive.bean.CommonPackageBean;
import com.teltatra.sdk.allin.plugin.hive.bean.EventPackageBean;
import com.teltatra.sdk.allin.plugin.hive.bean.ResponseBean;
import com.teltatra.sdk.allin.plugin.hive.bean.TrackerBean;
import com.teltatra.sdk.allin.plugin.hive.internal.HiveConfig;
import com.teltatra.sdk.allin.plugin.hive.network.HiveUploadRequestV2;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends tracked events to the hive (BI) backend in batches. Each event becomes one TrackerBean
 * record; records are uploaded FLUSH_DELAY_MILLIS after the first one waiting, at once when a
 * full batch is waiting, and when the game activity stops. A batch that fails is kept and tried
 * again, up to MAX_RETRY_TIMES in a row; records tracked before init wait for it.
 */
public class HiveTracker {
    private static final String TAG = "HiveTracker";

    /**
     * Records in one upload.
     */
    static final int MAX_BATCH_COUNT = 30;
    /**
     * Records kept while uploads fail; beyond it the oldest are dropped.
     */
    static final int MAX_CACHE_COUNT = 300;
    /**
     * Wait between the first waiting record and its upload.
     */
    static final long FLUSH_DELAY_MILLIS = 3000L;
    /**
     * Retries after a failed request, so a round makes at most four attempts before giving up.
     */
    static final int MAX_RETRY_TIMES = 3;
    /**
     * Multiplied by the retry number, which gives waits of 2000, 4000 and 6000 ms.
     */
    static final long RETRY_DELAY_MILLIS = 2000L;

    /**
     * Store and key that keep the last record number across app runs.
     */
    private static final String KV_FILE = "allin_hive_tracker";
    private static final String KEY_CLIENT_INCREMENT_ID = "client_increment_id";

    /**
     * One thread does all the queue work, so the queue and upload state are only touched on it.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "allin-hive-tracker");
        // A daemon thread, so a pending timer does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Oldest record first; it is read and changed only on the executor.
     */
    private final LinkedList<JSONObject> mPending = new LinkedList<>();
    /**
     * Events tracked before init.
     */
    private final List<RawEvent> mBeforeInit = new ArrayList<>();
    /**
     * Volatile because init writes it on the caller's thread while executor tasks read it; null
     * means init has not run.
     */
    private volatile HiveConfig mConfig;
    /**
     * Weak so the tracker does not keep the activity alive. While it is empty, the stop of any
     * activity triggers a flush.
     */
    private volatile WeakReference<Activity> mGameActivity = new WeakReference<>(null);
    /**
     * True while a timer task is queued and has not yet started; it is touched only on the
     * executor.
     */
    private boolean mFlushScheduled;
    /**
     * Retries used in the current failure round; it is reset by any response or by giving up.
     */
    private int mRetryTimes;
    /**
     * Last number handed out, used when the store fails and to keep numbers from going backwards.
     */
    private long mLastIncrementId;
    /**
     * Ensures the lifecycle listener is added only once, even if init runs many times.
     */
    private final AtomicBoolean mLifecycleRegistered = new AtomicBoolean(false);

    /**
     * Holder class: the instance is created on the first getInstance call, and the JVM's class
     * initialisation makes this thread-safe.
     */
    private static class InstanceImpl {
        private static final HiveTracker mInstance = new HiveTracker();
    }

    public static HiveTracker getInstance() {
        return InstanceImpl.mInstance;
    }

    private HiveTracker() {
    }

    /**
     * @param activity the game activity (may be null): its stop uploads what is waiting
     */
    public void init(Activity activity, HiveConfig config) {
        // A null config leaves all state as it was.
        if (config == null) {
            Flog.e(TAG, "init failed, config is null");
            return;
        }
        mConfig = config;
        mGameActivity = new WeakReference<>(activity);
        registerLifecycle();
        // The drain runs on the executor, so mBeforeInit is only touched there, and each record
        // keeps its original timestamp.
        mExecutor.execute(() -> {
            Flog.d(TAG, "init, host: " + config.getHost() + ", records before init: " + mBeforeInit.size());
            for (RawEvent event : mBeforeInit) {
                addRecord(buildRecord(event.event, event.params, event.timestamp));
            }
            mBeforeInit.clear();
            // No effect if addRecord already flushed or scheduled a timer.
            if (!mPending.isEmpty()) {
                scheduleFlush(FLUSH_DELAY_MILLIS);
            }
        });
    }

    /**
     * Queues one event; the upload happens later, in a batch.
     */
    public void track(String event, Map<String, Object> params) {
        // Null and empty names are both rejected.
        if (TextUtils.isEmpty(event)) {
            Flog.e(TAG, "track failed, event is empty");
            return;
        }
        // Time and a shallow copy of the params are taken on the caller's thread, so later changes
        // to the caller's map do not reach the record.
        final long timestamp = System.currentTimeMillis();
        final HashMap<String, Object> elementParams = params == null ? new HashMap<>() : new HashMap<>(params);
        mExecutor.execute(() -> {
            if (mConfig == null) {
                // The app fields come with the config: the record is built at init.
                if (mBeforeInit.size() < MAX_CACHE_COUNT) {
                    mBeforeInit.add(new RawEvent(event, elementParams, timestamp));
                } else {
                    Flog.w(TAG, "too many records before init, drop " + event);
                }
                return;
            }
            addRecord(buildRecord(event, elementParams, timestamp));
        });
    }

    private void addRecord(JSONObject record) {
        // null comes from a failed buildRecord.
        if (record == null) {
            return;
        }
        mPending.add(record);
        // Trim before the size check, so the queue never holds more than MAX_CACHE_COUNT records.
        trimPending();
        // For example, the 29th record only schedules a flush, while the 30th flushes everything.
        // The earlier timer still fires later and finds an empty queue.
        if (mPending.size() >= MAX_BATCH_COUNT) {
            flush();
        } else {
            scheduleFlush(FLUSH_DELAY_MILLIS);
        }
    }

    private JSONObject buildRecord(String event, HashMap<String, Object> elementParams, long timestamp) {
        HiveConfig config = mConfig;
        CommonPackageBean commonBean = new CommonPackageBean();
        // A random_id parameter is copied into the common package, and a missing one becomes an
        // empty string.
        Object randomId = elementParams.get("random_id");
        commonBean.setRandomId(randomId == null ? "" : String.valueOf(randomId));
        commonBean.setZoneOffset(getZoneOffset());
        if (config != null) {
            commonBean.setAppId(config.getAppId());
            commonBean.setChannel(config.getChannel());
            commonBean.setPackageChannel(config.getPublishAppMarket());
            commonBean.setAllinSdkVersion(config.getSdkVersion());
            commonBean.putExtra("app_version_name", config.getVersionName());
            commonBean.putExtra("app_version_code", config.getVersionCode());
            commonBean.putExtra("package_name", config.getPackageName());
            commonBean.putExtra("os", "android");
            commonBean.putExtra("os_version", config.getOsVersion());
            commonBean.putExtra("device_brand", config.getDeviceBrand());
            commonBean.putExtra("device_model", config.getDeviceModel());
            commonBean.putExtra("distribution_channels", config.getDistributionChannels());
            commonBean.putExtra("network_type", config.getNetworkType());
            commonBean.putExtra("network_isp", config.getNetworkIsp());
            commonBean.putExtra("env", config.isOverseaEnv() ? "oversea" : "mainland");
            commonBean.putExtra("language", config.getDynamicParam("getAcceptLanguage"));
            commonBean.putExtra("session_id", config.getDynamicParam("getSessionId"));
            commonBean.putExtra("global_id", config.getDynamicParam("getGlobalId"));
            commonBean.putExtra("game_id", config.getDynamicParam("getGameId"));
            commonBean.putExtra("device_id", config.getDynamicParam("getDeviceId"));
            commonBean.putExtra("device_ua", config.getDynamicParam("getDeviceUA"));
            commonBean.putExtra("server_id", config.getDynamicParam("getServerId"));
        }

        EventPackageBean eventBean = new EventPackageBean();
        eventBean.setAction(event);
        eventBean.setClientTimestamp(timestamp);
        eventBean.setElementParams(elementParams);

        TrackerBean trackerBean = new TrackerBean();
        trackerBean.setCommonPackage(commonBean);
        trackerBean.setClientIncrementId(nextClientIncrementId());
        trackerBean.setEventPackage(eventBean);
        // Short standard-time name (daylight false) followed by the zone ID.
        trackerBean.setTimeZone(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + " " + TimeZone.getDefault().getID());
        try {
            // If this fails, the record number is already used, so the sequence has a gap.
            return trackerBean.toJSON();
        } catch (Exception e) {
            Flog.e(TAG, "build record failed for event " + event + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Hours from UTC now, two decimals, e.g. 8.0 or 5.75.
     */
    private static double getZoneOffset() {
        // The offset at the current instant includes daylight time. For example, 19800000 ms
        // divided by 3600000 gives 5.50.
        BigDecimal offset = BigDecimal.valueOf((double) TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        return offset.divide(BigDecimal.valueOf(60 * 60 * 1000L), 2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Numbers this device's records 1, 2, 3… across app runs.
     */
    private long nextClientIncrementId() {
        try {
            SharedPreferences kv = MMKVUtils.getMMKV(KV_FILE);
            // Taking the larger of the stored and in-memory values keeps numbers rising. For
            // example, stored 41 and memory 40 give 42.
            long id = Math.max(kv.getLong(KEY_CLIENT_INCREMENT_ID, 0L), mLastIncrementId) + 1;
            // apply writes asynchronously; mLastIncrementId covers the next call in the meantime.
            kv.edit().putLong(KEY_CLIENT_INCREMENT_ID, id).apply();
            mLastIncrementId = id;
        } catch (Exception e) {
            // Store not ready: count on in memory.
            mLastIncrementId++;
        }
        return mLastIncrementId;
    }

    private void trimPending() {
        // Removes from the head, so records re-queued after a failure are the first to go.
        while (mPending.size() > MAX_CACHE_COUNT) {
            mPending.removeFirst();
            Flog.w(TAG, "too many records waiting, drop the oldest");
        }
    }

    private void scheduleFlush(long delayMillis) {
        // Only one timer may exist, so a later request with a shorter delay does not replace it. A
        // pending 4000 ms retry outlives a new record's 3000 ms request.
        if (mFlushScheduled) {
            return;
        }
        mFlushScheduled = true;
        mExecutor.schedule(() -> {
            // Cleared before flushing so that failures from this flush can schedule the next
            // retry.
            mFlushScheduled = false;
            flush();
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Uploads the waiting records, MAX_BATCH_COUNT per request; runs on the executor. Each
     * request stands alone: the answer of one never holds back the next.
     */
    private void flush() {
        if (mPending.isEmpty()) {
            return;
        }
        HiveConfig config = mConfig;
        // Records stay queued until init, and init's drain schedules the flush.
        if (config == null) {
            Flog.d(TAG, "not inited yet, keep " + mPending.size() + " records");
            return;
        }
        // With an empty host nothing is sent and the records stay queued.
        if (TextUtils.isEmpty(config.getHost())) {
            Flog.e(TAG, "host cannot be empty, stop upload hive data");
            return;
        }
        // Drains the whole queue without waiting for answers. For example, 65 records go out as
        // requests of 30, 30 and 5.
        while (!mPending.isEmpty()) {
            final List<JSONObject> batch = new ArrayList<>();
            while (!mPending.isEmpty() && batch.size() < MAX_BATCH_COUNT) {
                batch.add(mPending.removeFirst());
            }
            upload(config, batch);
        }
    }

    private void upload(HiveConfig config, final List<JSONObject> batch) {
        JSONArray array = new JSONArray();
        for (JSONObject record : batch) {
            array.put(record);
        }
        Flog.d(TAG, "upload " + batch.size() + " records");
        try {
            // Callbacks may arrive on another thread, so both are posted back to the executor.
            KwaiHttp.ins().create(HiveUploadRequestV2.class)
                    .uploadTrackerData(config.getHost(), config.getAppId(), array)
                    .subscribe(new KwaiHttp.KwaiHttpSubscriber<ResponseBean>() {
                        @Override
                        public void onResponse(ResponseBean bean) {
                            mExecutor.execute(() -> onUploaded(bean));
                        }

                        @Override
                        public void onFailure(KwaiNetException e) {
                            mExecutor.execute(() -> onUploadFailed(batch, e));
                        }
                    });
        } catch (Exception e) {
            // A synchronous error takes the same path as a network failure, so the batch is
            // re-queued.
            mExecutor.execute(() -> onUploadFailed(batch, new KwaiNetException(-1, String.valueOf(e.getMessage()))));
        }
    }

    private void onUploaded(ResponseBean bean) {
        // The backend answered: the batch is done, whatever its status.
        Flog.d(TAG, "upload result, status: " + (bean == null ? "null" : bean.getStatus()));
        // Any answer, even an error status, ends the round, and the records are not re-queued.
        mRetryTimes = 0;
    }

    private void onUploadFailed(List<JSONObject> batch, KwaiNetException e) {
        Flog.w(TAG, "upload failed: " + (e == null ? "" : e.getMessage()));
        // Back to the head of the queue, in order.
        mPending.addAll(0, batch);
        // If re-queuing pushes the queue past 300, part of this batch is dropped.
        trimPending();
        // Other batches from the same flush that fail while the retry timer waits are re-queued
        // without adding a retry.
        if (mFlushScheduled) {
            // A retry is already planned: this failure belongs to the same round.
            return;
        }
        // With three retries the waits are 2000, 4000 and 6000 ms. When the third retry fails the
        // counter resets and no timer is set.
        if (mRetryTimes < MAX_RETRY_TIMES) {
            mRetryTimes++;
            scheduleFlush(RETRY_DELAY_MILLIS * mRetryTimes);
        } else {
            // Kept for the next trigger (a new event or the game stopping).
            Flog.e(TAG, "upload failed " + (MAX_RETRY_TIMES + 1) + " times, keep " + mPending.size() + " records for later");
            mRetryTimes = 0;
        }
    }

    private void registerLifecycle() {
        if (!mLifecycleRegistered.compareAndSet(false, true)) {
            return;
        }
        ActivityLifeCycleManager.ins().addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
            @Override
            public void onStop(Activity activity) {
                Activity gameActivity = mGameActivity.get();
                // Only the game activity's stop counts, unless the reference is empty.
                if (gameActivity == null || gameActivity == activity) {
                    // The game goes to the background: send what is waiting now.
                    mExecutor.execute(() -> flush());
                }
            }
        });
    }

    /**
     * Holds an event's raw inputs until a config exists to build the record.
     */
    private static class RawEvent {
        final String event;
        final HashMap<String, Object> params;
        final long timestamp;

        RawEvent(String event, HashMap<String, Object> params, long timestamp) {
            this.event = event;
            this.params = params;
            this.timestamp = timestamp;
        }
    }
}
