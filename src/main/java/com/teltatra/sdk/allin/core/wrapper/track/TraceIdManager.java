package com.teltatra.sdk.allin.core.wrapper.track;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.util.UUID;

/**
 * Trace ids that tie together the events of one flow: one pay (order to purchase report) and one
 * app upgrade (check, dialog, download, install). A new flow generates a new id; the events of
 * the flow read the current one.
 */
public class TraceIdManager {
    private static final String TAG = "TraceIdManager";

    private volatile String mPayTraceId = "";
    private volatile String mUpdateTraceId = "";

    private static class InstanceImpl {
        private static final TraceIdManager mInstance = new TraceIdManager();
    }

    public static TraceIdManager getInstance() {
        return InstanceImpl.mInstance;
    }

    private TraceIdManager() {
    }

    /**
     * Starts a pay flow.
     */
    public String generatePayTraceId() {
        mPayTraceId = newTraceId();
        Flog.d(TAG, "generatePayTraceId: " + mPayTraceId);
        return mPayTraceId;
    }

    /**
     * The id of the current pay flow, "" before the first one.
     */
    public String getPayTraceId() {
        return mPayTraceId;
    }

    /**
     * Starts an upgrade flow.
     */
    public String generateUpdateTraceId() {
        mUpdateTraceId = newTraceId();
        Flog.d(TAG, "generateUpdateTraceId: " + mUpdateTraceId);
        return mUpdateTraceId;
    }

    /**
     * The id of the current upgrade flow, "" before the first one.
     */
    public String getUpdateTraceId() {
        return mUpdateTraceId;
    }

    private static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
