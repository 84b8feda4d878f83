package com.teltatra.sdk.allin.base.allinbase.net;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Dns;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Interceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Settings of an HTTP client: interceptors, DNS, timeouts (seconds) and the provider of the default
 * headers and cookies every KwaiHttp request carries. Built with {@link Builder}.
 */
public class KwaiHttpConfig {

    /** Seconds, used for any timeout the builder is not given. */
    public static final int DEFAULT_TIMEOUT = 10;

    /** Used when no proxy is set: no headers, no cookies. */
    private static final KwaiHttpParamsProxy EMPTY_PROXY = new KwaiHttpParamsProxy() {
        @Override
        public HashMap<String, String> getDefaultCookies() {
            return new HashMap<>();
        }

        @Override
        public HashMap<String, String> getDefaultHeaders() {
            return new HashMap<>();
        }
    };

    private final List<Interceptor> appInterceptors;
    private final List<Interceptor> networkInterceptors;
    private final Dns dns;
    private final int callTimeout;
    private final int connectTimeOut;
    private final int readTimeOut;
    private final KwaiHttpParamsProxy kwaiHttpParamsProxy;

    private KwaiHttpConfig(Builder builder) {
        appInterceptors = Collections.unmodifiableList(new ArrayList<>(builder.appInterceptors));
        networkInterceptors = Collections.unmodifiableList(new ArrayList<>(builder.networkInterceptors));
        dns = builder.dns;
        callTimeout = builder.callTimeout;
        connectTimeOut = builder.connectTimeOut;
        readTimeOut = builder.readTimeOut;
        kwaiHttpParamsProxy = builder.kwaiHttpParamsProxy != null ? builder.kwaiHttpParamsProxy : EMPTY_PROXY;
    }

    public List<Interceptor> getAppInterceptors() {
        return appInterceptors;
    }

    public List<Interceptor> getNetworkInterceptors() {
        return networkInterceptors;
    }

    /**
     * Null means the system DNS.
     */
    public Dns getDns() {
        return dns;
    }

    public int getCallTimeout() {
        return callTimeout;
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    /**
     * The proxy given to {@link Builder#setKwaiHttpParamsProxy}; never null.
     */
    public KwaiHttpParamsProxy getKwaiHttpProxy() {
        return kwaiHttpParamsProxy;
    }

    /**
     * Gives the headers and cookies added to every request. Asked again for each request, so
     * values that change (login token, language) are always current.
     */
    public interface KwaiHttpParamsProxy {
        HashMap<String, String> getDefaultCookies();

        HashMap<String, String> getDefaultHeaders();
    }

    public static class Builder {
        private final List<Interceptor> appInterceptors = new ArrayList<>();
        private final List<Interceptor> networkInterceptors = new ArrayList<>();
        private Dns dns;
        private int callTimeout = DEFAULT_TIMEOUT;
        private int connectTimeOut = DEFAULT_TIMEOUT;
        private int readTimeOut = DEFAULT_TIMEOUT;
        private KwaiHttpParamsProxy kwaiHttpParamsProxy;

        /**
         * Interceptors that see each call once (OkHttp application interceptors). Null entries are
         * dropped.
         */
        public Builder setAppInterceptors(List<Interceptor> interceptors) {
            appInterceptors.clear();
            addAll(appInterceptors, interceptors);
            return this;
        }

        /**
         * Interceptors that see each network exchange (OkHttp network interceptors). Null entries
         * are dropped.
         */
        public Builder setNetworkInteceptors(List<Interceptor> interceptors) {
            networkInterceptors.clear();
            addAll(networkInterceptors, interceptors);
            return this;
        }

        public Builder setDns(Dns dns) {
            this.dns = dns;
            return this;
        }

        /**
         * Seconds; 0 or less means no limit.
         */
        public Builder setCallTimeout(int seconds) {
            this.callTimeout = seconds;
            return this;
        }

        /**
         * Seconds; 0 or less means no limit.
         */
        public Builder setConnectTimeOut(int seconds) {
            this.connectTimeOut = seconds;
            return this;
        }

        /**
         * Seconds; 0 or less means no limit.
         */
        public Builder setReadTimeOut(int seconds) {
            this.readTimeOut = seconds;
            return this;
        }

        public Builder setKwaiHttpParamsProxy(KwaiHttpParamsProxy proxy) {
            this.kwaiHttpParamsProxy = proxy;
            return this;
        }

        public KwaiHttpConfig build() {
            return new KwaiHttpConfig(this);
        }

        private static void addAll(List<Interceptor> target, List<Interceptor> source) {
            if (source == null) {
                return;
            }
            for (Interceptor interceptor : source) {
                if (interceptor != null) {
                    target.add(interceptor);
                }
            }
        }
    }
}
