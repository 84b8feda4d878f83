// Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android, ThinkingAnalyticsSDK 2.8.x),
// which is not served here: only the members the SDK's BIThinkingData calls. It builds each event
// as the real SDK does (#type, #event_name, #time, #distinct_id, #account_id, #uuid, properties
// with the super properties) and POSTs it at once, on a worker thread, to the receiver URL of its
// TDConfig: {url}/sync, or {url}/data_debug in DEBUG mode, body
// {"#app_id":..., "data":[event], "#flush_time":...}. Unlike the real SDK it sends plain JSON
// (no encryption, no batching, no retry) and keeps nothing on disk but the install flag.
package cn.thinkingdata.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalytics";
    private static final String SP_FILE = "thinkingdata_standin";

    private static final Map<String, ThinkingAnalyticsSDK> sInstances = new HashMap<>();
    private static volatile boolean sTrackLog;

    private static final ExecutorService sSender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "thinkingdata-sender");
        thread.setDaemon(true);
        return thread;
    });

    public enum AutoTrackEventType {
        APP_INSTALL("ta_app_install"),
        APP_START("ta_app_start"),
        APP_END("ta_app_end");

        final String eventName;

        AutoTrackEventType(String eventName) {
            this.eventName = eventName;
        }
    }

    public interface DynamicSuperPropertiesTracker {
        JSONObject getDynamicSuperProperties();
    }

    public interface AutoTrackEventListener {
        /**
         * @return properties to add to the auto-tracked event, or null
         */
        JSONObject eventCallback(AutoTrackEventType eventType, JSONObject properties);
    }

    private final TDConfig mConfig;
    /**
     * Super properties live only in this object's memory and are lost when the process ends, while
     * the ThinkingData SDK keeps them on disk across launches.
     */
    private final JSONObject mSuperProperties = new JSONObject();
    private volatile DynamicSuperPropertiesTracker mDynamicTracker;
    /**
     * A new random id is made for each instance and never stored, so each process start gets a new
     * distinct id unless identify is called. The ThinkingData SDK keeps its distinct id and
     * account id across launches.
     */
    private volatile String mDistinctId = UUID.randomUUID().toString();
    private volatile String mAccountId;
    private volatile boolean mAutoTrackEnabled;

    private ThinkingAnalyticsSDK(TDConfig config) {
        mConfig = config;
    }

    public static void enableTrackLog(boolean enable) {
        sTrackLog = enable;
    }

    /**
     * The instance of the config's app id, made on the first call.
     */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        ThinkingAnalyticsSDK instance = sInstances.get(config.mAppId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(config);
            sInstances.put(config.mAppId, instance);
        }
        return instance;
    }

    /**
     * The instance made for this app id; without one, an instance with no receiver (it only logs).
     */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId) {
        ThinkingAnalyticsSDK instance = sInstances.get(appId);
        if (instance == null) {
            instance = sharedInstance(TDConfig.getInstance(context, appId, ""));
        }
        return instance;
    }

    public void identify(String distinctId) {
        if (distinctId != null && !distinctId.isEmpty()) {
            mDistinctId = distinctId;
        }
    }

    public void login(String accountId) {
        mAccountId = accountId;
    }

    public void logout() {
        mAccountId = null;
    }

    /**
     * Added to every later event; a key set again takes the new value.
     */
    public void setSuperProperties(JSONObject properties) {
        if (properties == null) {
            return;
        }
        synchronized (mSuperProperties) {
            merge(mSuperProperties, properties);
        }
    }

    public void setDynamicSuperPropertiesTracker(DynamicSuperPropertiesTracker tracker) {
        mDynamicTracker = tracker;
    }

    /**
     * Install (once per app install), start now and at each return to the foreground, end when
     * the app leaves the foreground.
     */
    public void enableAutoTrack(List<AutoTrackEventType> eventTypes, AutoTrackEventListener listener) {
        if (eventTypes == null || mAutoTrackEnabled) {
            return;
        }
        mAutoTrackEnabled = true;
        final Set<AutoTrackEventType> types = new HashSet<>(eventTypes);
        Context context = mConfig.mContext;
        if (types.contains(AutoTrackEventType.APP_INSTALL) && context != null) {
            SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
            String key = "installed_" + mConfig.mAppId;
            if (!sp.getBoolean(key, false)) {
                sp.edit().putBoolean(key, true).apply();
                autoTrack(AutoTrackEventType.APP_INSTALL, listener, null);
            }
        }
        if (types.contains(AutoTrackEventType.APP_START)) {
            autoTrack(AutoTrackEventType.APP_START, listener, null);
        }
        if (context instanceof Application
                && (types.contains(AutoTrackEventType.APP_START) || types.contains(AutoTrackEventType.APP_END))) {
            ((Application) context).registerActivityLifecycleCallbacks(new ForegroundWatcher(types, listener));
        }
    }

    public void track(String eventName, JSONObject properties) {
        if (eventName == null || eventName.isEmpty()) {
            log("track failed, empty event name");
            return;
        }
        send(buildEvent(eventName, properties));
    }

    private void autoTrack(AutoTrackEventType type, AutoTrackEventListener listener, JSONObject properties) {
        JSONObject props = properties == null ? new JSONObject() : properties;
        if (listener != null) {
            try {
                merge(props, listener.eventCallback(type, props));
            } catch (Exception e) {
                log("auto track callback failed: " + e);
            }
        }
        track(type.eventName, props);
    }

    private JSONObject buildEvent(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        try {
            JSONObject props = new JSONObject();
            synchronized (mSuperProperties) {
                merge(props, mSuperProperties);
            }
            DynamicSuperPropertiesTracker tracker = mDynamicTracker;
            if (tracker != null) {
                try {
                    merge(props, tracker.getDynamicSuperProperties());
                } catch (Exception e) {
                    log("dynamic super properties failed: " + e);
                }
            }
            merge(props, properties);
            // Only #lib and #os are preset here. The ThinkingData SDK also adds preset device and
            // version properties to each event.
            props.put("#lib", "Android");
            props.put("#os", "Android");

            event.put("#type", "track");
            event.put("#event_name", eventName);
            event.put("#time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date()));
            event.put("#distinct_id", mDistinctId);
            if (mAccountId != null) {
                event.put("#account_id", mAccountId);
            }
            event.put("#uuid", UUID.randomUUID().toString());
            event.put("properties", props);
        } catch (Exception e) {
            log("build event failed: " + e);
        }
        return event;
    }

    private void send(final JSONObject event) {
        if (mConfig.mServerUrl.isEmpty()) {
            log("no receiver url, drop event: " + event);
            return;
        }
        sSender.execute(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("#app_id", mConfig.mAppId);
                body.put("data", new JSONArray().put(event));
                body.put("#flush_time", System.currentTimeMillis());
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

                connection = (HttpURLConnection) new URL(mConfig.getUploadUrl()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
                int code = connection.getResponseCode();
                try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    String answer = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
                    log("sent " + event.optString("#event_name") + ", http " + code + " " + answer);
                }
            } catch (Exception e) {
                log("send " + event.optString("#event_name") + " failed: " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void merge(JSONObject target, JSONObject source) {
        if (source == null) {
            return;
        }
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (Exception ignored) {
                // Not a JSON value: left out.
            }
        }
    }

    private static void log(String msg) {
        if (sTrackLog) {
            Log.d(TAG, msg);
        } else {
            Log.v(TAG, msg);
        }
    }

    /**
     * Counts the started activities: the app leaves the foreground when none is left.
     */
    private class ForegroundWatcher implements Application.ActivityLifecycleCallbacks {
        private final Set<AutoTrackEventType> mTypes;
        private final AutoTrackEventListener mListener;
        private final List<Activity> mStarted = new ArrayList<>();
        /**
         * Auto-tracking starts while the app is in the foreground.
         */
        private boolean mForeground = true;
        private long mStartTime = System.currentTimeMillis();

        ForegroundWatcher(Set<AutoTrackEventType> types, AutoTrackEventListener listener) {
            mTypes = types;
            mListener = listener;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (!mStarted.contains(activity)) {
                mStarted.add(activity);
            }
            if (!mForeground) {
                mForeground = true;
                mStartTime = System.currentTimeMillis();
                if (mTypes.contains(AutoTrackEventType.APP_START)) {
                    autoTrack(AutoTrackEventType.APP_START, mListener, null);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStarted.remove(activity);
            if (mStarted.isEmpty() && mForeground) {
                mForeground = false;
                if (mTypes.contains(AutoTrackEventType.APP_END)) {
                    JSONObject props = new JSONObject();
                    try {
                        props.put("#duration", (System.currentTimeMillis() - mStartTime) / 1000.0);
                    } catch (Exception ignored) {
                        // A finite number always fits.
                    }
                    autoTrack(AutoTrackEventType.APP_END, mListener, props);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
