package com.teltatra.sdk.allin.core.wrapper.track;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the tracking plugins the tracking module loads from its sdk_list (hive, thinkingdata,
 * attribution, performance). TrackingWrapperInternal hands each event to {@link #track}, which
 * drops the events the plugin does not take and passes the rest to {@link #doTrack}.
 */
public abstract class TrackingTemplate extends WrapperLifecycleTemplate {

    /**
     * The "sdk_id" of the plugin's sdk_list entry; Reporter.reportBySDKId finds the plugin by it.
     */
    private String mSdkId = "";

    /**
     * @param config the plugin's own sdk_list entry, as JSON text
     */
    public abstract void attachBaseContext(Application application, Context context, String config);

    public void onAppCreate(Context context) {
        Flog.v(getTag(), "onAppCreate tracking name:[" + getTrackingName() + "], version:[" + getTrackingVersion() + "]");
    }

    public void init() {
        Flog.v(getTag(), "init tracking name:[" + getTrackingName() + "], version:[" + getTrackingVersion() + "]");
    }

    /**
     * Sends one event through this plugin. Events the plugin finds invalid, or whose name is on
     * its black list, are dropped. A null params map is sent as an empty one.
     */
    public void track(String eventName, Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        if (!isValidEvent(eventName, params)) {
            Flog.v(getTag(), "skip invalid event: " + eventName);
            return;
        }
        List<String> blackList = getBlackList();
        if (blackList != null && !TextUtils.isEmpty(eventName) && blackList.contains(eventName)) {
            Flog.d(getTag(), "skip event in black list: " + eventName);
            return;
        }
        if (TrackingConstants.isLoggable()) {
            // 调试模式下打印每个上报的事件
            Flog.d(getTDETag(), "track event: " + eventName + ", params: " + params);
        }
        doTrack(eventName, params);
    }

    protected abstract void doTrack(String eventName, Map<String, Object> params);

    public abstract String getTrackingName();

    public abstract String getTrackingVersion();

    /**
     * Whether this plugin takes the event at all. Every event by default.
     */
    public boolean isValidEvent(String eventName, Map<String, Object> params) {
        return true;
    }

    /**
     * Event names this plugin must not send. None by default.
     */
    public List<String> getBlackList() {
        return Collections.emptyList();
    }

    /**
     * Log tag of the events printed in debug mode (see TrackingConstants.isLoggable).
     */
    public String getTDETag() {
        return "TDE." + getTrackingName();
    }

    /**
     * Log tag of the plugin.
     */
    public String getTag() {
        return "Tracking_" + getTrackingName();
    }

    public void setSdkId(String sdkId) {
        mSdkId = sdkId == null ? "" : sdkId;
    }

    /**
     * Never null: "" when the sdk_list entry has no "sdk_id".
     */
    public String getSdkId() {
        return mSdkId;
    }
}
