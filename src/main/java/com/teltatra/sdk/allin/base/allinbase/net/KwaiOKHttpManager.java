package com.teltatra.sdk.allin.base.allinbase.net;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Interceptor;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.OkHttpClient;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Builds the OkHttp clients of the SDK. The default client follows KwaiHttp's config (the
 * interceptors and DNS the plugins handed in, 10 s timeouts) and is shared by KwaiHttp and the
 * plain downloads; other callers build their own client from a config of theirs.
 */
public class KwaiOKHttpManager {
    private static final String TAG = "KwaiOKHttpManager";

    private OkHttpClient defaultClient;
    private KwaiHttpConfig defaultClientConfig;

    private static class Holder {
        private static final KwaiOKHttpManager INS = new KwaiOKHttpManager();
    }

    public static KwaiOKHttpManager ins() {
        return Holder.INS;
    }

    private KwaiOKHttpManager() {
    }

    /**
     * The client for KwaiHttp's current config, built again after KwaiHttp.init gives a new one.
     */
    public synchronized OkHttpClient getDefaultOKHttpClient() {
        KwaiHttpConfig config = KwaiHttp.ins().getKwaiHttpConfig();
        if (defaultClient == null || defaultClientConfig != config) {
            defaultClient = createOKHttpClient(config, null);
            defaultClientConfig = config;
        }
        return defaultClient;
    }

    /**
     * A new client with the config's timeouts, interceptors and DNS. Each entry of extraHeaders
     * (may be null or empty) is set on every request the client sends.
     */
    public OkHttpClient createOKHttpClient(KwaiHttpConfig config, Map<String, String> extraHeaders) {
        if (config == null) {
            config = new KwaiHttpConfig.Builder().build();
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .callTimeout(Math.max(0, config.getCallTimeout()), TimeUnit.SECONDS)
                .connectTimeout(Math.max(0, config.getConnectTimeOut()), TimeUnit.SECONDS)
                .readTimeout(Math.max(0, config.getReadTimeOut()), TimeUnit.SECONDS)
                .writeTimeout(Math.max(0, config.getReadTimeOut()), TimeUnit.SECONDS);
        if (extraHeaders != null && !extraHeaders.isEmpty()) {
            final Map<String, String> headers = new LinkedHashMap<>(extraHeaders);
            builder.addInterceptor(chain -> {
                Request.Builder requestBuilder = chain.request().newBuilder();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    setHeader(requestBuilder, entry.getKey(), entry.getValue());
                }
                return chain.proceed(requestBuilder.build());
            });
        }
        for (Interceptor interceptor : config.getAppInterceptors()) {
            builder.addInterceptor(interceptor);
        }
        for (Interceptor interceptor : config.getNetworkInterceptors()) {
            builder.addNetworkInterceptor(interceptor);
        }
        if (config.getDns() != null) {
            builder.dns(config.getDns());
        }
        return builder.build();
    }

    /**
     * A request builder carrying the default headers and the default cookies (as one Cookie
     * header) of KwaiHttp's config. Null or empty values are left out.
     */
    public static Request.Builder getDefaultRequestBuild() {
        Request.Builder builder = new Request.Builder();
        KwaiHttpConfig.KwaiHttpParamsProxy proxy = KwaiHttp.ins().getKwaiHttpConfig().getKwaiHttpProxy();
        HashMap<String, String> headers = null;
        HashMap<String, String> cookies = null;
        try {
            headers = proxy.getDefaultHeaders();
            cookies = proxy.getDefaultCookies();
        } catch (Exception e) {
            Flog.e(TAG, "read default headers failed: " + e.getMessage(), e);
        }
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                setHeader(builder, entry.getKey(), entry.getValue());
            }
        }
        String cookie = buildCookie(cookies);
        if (!TextUtils.isEmpty(cookie)) {
            setHeader(builder, "Cookie", cookie);
        }
        return builder;
    }

    /**
     * "k1=v1; k2=v2" from the non-empty entries, or "" when there are none.
     */
    static String buildCookie(Map<String, String> cookies) {
        StringBuilder cookie = new StringBuilder();
        if (cookies == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return cookie.toString();
    }

    /**
     * Skips a null or empty name or value; a value OkHttp refuses (control characters) is logged
     * and left out rather than failing the request.
     */
    private static void setHeader(Request.Builder builder, String name, String value) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            builder.header(name, value);
        } catch (IllegalArgumentException e) {
            Flog.w(TAG, "skip header " + name + ": " + e.getMessage());
        }
    }
}
