package com.teltatra.sdk.allin.core.wrapper.track;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper of the "tracking" module. Eager singleton; the work is done by TrackingWrapperInternal,
 * which loads the tracking plugins of the module's sdk_list.
 */
public class TrackingWrapper extends BaseCoreWrapper {
    private static final String TAG = "TrackingWrapper";

    private static final TrackingWrapper sInstance = new TrackingWrapper();

    public static TrackingWrapper getInstance() {
        return sInstance;
    }

    private final TrackingWrapperInternal mInternal = TrackingWrapperInternal.getInstance();

    private TrackingWrapper() {
    }

    @Override
    public void attachBaseContext(Application application, Context context, String config) {
        super.attachBaseContext(application, context, config);
        mInternal.attachBaseContext(application, context, config);
    }

    @Override
    public void appOnCreate(Context context) {
        super.appOnCreate(context);
        mInternal.appOnCreate(context);
    }

    @Override
    public void init(Map<String, String> params, OnWrapperListener listener) {
        super.init(params, listener);
        mInternal.init(params, listener);
    }

    @Override
    public WrapperLifecycleTemplate getWrapperLifecycleTemplate() {
        // The loaded plugins are given by getImplList.
        return null;
    }

    @Override
    public String getWrapperName() {
        return "wrapper-tracking";
    }

    @Override
    public String getWrapperVersion() {
        return "3.6.0";
    }

    @Override
    public List<WrapperLifecycleTemplate> getImplList() {
        return mInternal.getImplList();
    }

    /**
     * "track", "traceRoute" and "setExtraReportParams" are the module's own functions; any other
     * name goes to every tracking plugin that has it. Results come back as events, so this
     * returns null.
     */
    @Override
    public Object callFunction(String funcName, Map<String, Object> params) {
        Flog.d(TAG, "callFunction funcName: " + funcName);
        if ("track".equals(funcName)) {
            mInternal.track(params);
        } else if ("traceRoute".equals(funcName)) {
            mInternal.traceRoute(params);
        } else if ("setExtraReportParams".equals(funcName)) {
            mInternal.setExtraReportParams(withoutNulls(params));
        } else {
            mInternal.callFunction(funcName, params);
        }
        return null;
    }

    /**
     * The extra params are kept in a map that takes no null key or value.
     */
    private static Map<String, Object> withoutNulls(Map<String, Object> params) {
        Map<String, Object> map = new HashMap<>();
        if (params == null) {
            return map;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }
}
