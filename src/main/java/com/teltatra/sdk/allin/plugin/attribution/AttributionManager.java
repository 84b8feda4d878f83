/*
 * Merges attribution asks so that only one request is on its way at a time, guarded by the
 * instance's lock. request merges params into a pending map. init, request and onFinish each call
 * takePendingIfIdle, which hands the pending map over only when no request is on its way, and the
 * network call in send runs outside the lock. A request counts as on its way until the main host
 * answers or fails. onFinish then clears the flag and sends whatever was merged meanwhile, so
 * several asks made during one request become a single follow-up.
 */
package com.teltatra.sdk.allin.plugin.attribution;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.plugin.attribution.network.AttributionRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ad activation (attribution) requests. The SDK asks again whenever it learns more about the
 * device (OAID, af id, user agent); asks made before init, or while a request is on its way, are
 * sent once afterwards. The result of the main host goes to the config's OnAdActiveListener; the
 * IPv6 host gets the same request and its result is only logged.
 */
public class AttributionManager {
    private static final String TAG = "AttributionManager";

    private AttributionConfig mConfig;
    /**
     * True from the moment takePendingIfIdle hands params over until onFinish. Only the main
     * host's result clears it; the IPv6 request does not.
     */
    private boolean mRequesting;
    /**
     * Params of asks not yet sent, merged; null when there are none.
     */
    private Map<String, Object> mPendingParams;

    private static class InstanceImpl {
        private static final AttributionManager mInstance = new AttributionManager();
    }

    public static AttributionManager getInstance() {
        return InstanceImpl.mInstance;
    }

    private AttributionManager() {
    }

    /**
     * A null config leaves the manager uninitialised, so later asks keep piling into the pending
     * map. Asks made before init are merged and sent here, once.
     */
    public void init(Context context, AttributionConfig config) {
        if (config == null) {
            Flog.e(TAG, "init failed, config is null");
            return;
        }
        Map<String, Object> pending;
        synchronized (this) {
            mConfig = config;
            pending = takePendingIfIdle();
        }
        Flog.d(TAG, "init, host: " + config.getHost() + ", ipv6 host: " + config.getIpv6Host());
        if (pending != null) {
            send(config, pending);
        }
    }

    public void request(Map<String, Object> params) {
        Map<String, Object> toSend;
        AttributionConfig config;
        synchronized (this) {
            // The map is created even when params is null, so an ask with no params still triggers
            // a request.
            if (mPendingParams == null) {
                mPendingParams = new HashMap<>();
            }
            if (params != null) {
                // Later asks overwrite earlier values of the same key: {a:1} then {a:2, b:3} sends
                // {a:2, b:3}.
                mPendingParams.putAll(params);
            }
            config = mConfig;
            if (config == null) {
                Flog.d(TAG, "not inited yet, request later");
                return;
            }
            toSend = takePendingIfIdle();
        }
        if (toSend != null) {
            send(config, toSend);
        } else {
            Flog.d(TAG, "a request is on its way, request again after it");
        }
    }

    /**
     * The pending params, marking a request on its way; null when nothing is pending or a
     * request is already on its way.
     */
    private Map<String, Object> takePendingIfIdle() {
        if (mRequesting || mPendingParams == null) {
            return null;
        }
        // The map itself is handed over and the field is cleared, so asks that arrive during the
        // request start a fresh map.
        Map<String, Object> params = mPendingParams;
        mPendingParams = null;
        mRequesting = true;
        return params;
    }

    private void send(final AttributionConfig config, Map<String, Object> params) {
        // An empty host still goes through onFinish, with result "0", so the listener hears of it
        // and the requesting flag is cleared.
        if (TextUtils.isEmpty(config.getHost())) {
            Flog.e(TAG, "host cannot be empty, stop attribution request");
            onFinish(config, "0", "host is empty");
            return;
        }
        Object userAgent = config.getDynamicParam("getUserAgent");
        // Read once per send, so both hosts get the same user agent; it is null when the SDK gives
        // none.
        String ua = userAgent == null ? null : String.valueOf(userAgent);
        create(config.getHost(), config, ua, params).subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                String result = String.valueOf(data.optInt("result", 0));
                String msg = data.optString("error_msg", "");
                Flog.d(TAG, "attribution result: " + result + ", msg: " + msg);
                onFinish(config, result, msg);
            }

            @Override
            public void onFailure(KwaiNetException e) {
                Flog.e(TAG, "attribution request failed: " + e.getMessage());
                onFinish(config, String.valueOf(e.getErrorCode()), String.valueOf(e.getMessage()));
            }
        });

        final String ipv6Host = config.getIpv6Host();
        // Skipped when no IPv6 host is set, or when it equals the main host, which would send the
        // same request twice.
        if (!TextUtils.isEmpty(ipv6Host) && !ipv6Host.equals(config.getHost())) {
            create(ipv6Host, config, ua, params).subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {
                    Flog.d(TAG, "ipv6 attribution result: " + data.optInt("result", 0));
                }

                @Override
                public void onFailure(KwaiNetException e) {
                    Flog.w(TAG, "ipv6 attribution request failed: " + e.getMessage());
                }
            });
        }
    }

    private KwaiHttp.KwaiHttpDescriber<JSONObject> create(String host, AttributionConfig config, String userAgent,
                                                          Map<String, Object> params) {
        return KwaiHttp.ins().create(AttributionRequest.class)
                .active(host, config.getAppId(), config.getTestId(), userAgent, params);
    }

    private void onFinish(AttributionConfig config, String result, String msg) {
        // The listener runs first, and its exceptions are caught so that the flag below is still
        // cleared and the queued asks still go out.
        OnAdActiveListener listener = config.getOnAdActiveListener();
        if (listener != null) {
            try {
                listener.onComplete(result, msg);
            } catch (Exception e) {
                Flog.e(TAG, "OnAdActiveListener failed", e);
            }
        }
        Map<String, Object> next;
        // Clearing the flag and taking the pending map in one locked step stops a concurrent
        // request from sending the same params as well.
        synchronized (this) {
            mRequesting = false;
            next = takePendingIfIdle();
        }
        if (next != null) {
            send(config, next);
        }
    }
}
