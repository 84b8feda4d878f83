package com.teltatra.sdk.allin.core.allin.config;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Dns;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Interceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gathers what plugins add to the SDK's HTTP client: interceptors and a DNS. Plugins register a
 * provider in attachBaseContext; AllinBaseManager gathers once, when it sets up KwaiHttp.
 * Reached as {@link #Ins()} and as {@link PluginConfigCollector#getHttpConfigCollector()}: one
 * instance.
 */
public class HttpConfigCollector {
    private static final String TAG = "HttpConfigCollector";

    private final List<HttpConfigProvider> providers = new CopyOnWriteArrayList<>();

    private static class Holder {
        private static final HttpConfigCollector INS = new HttpConfigCollector();
    }

    public static HttpConfigCollector Ins() {
        return Holder.INS;
    }

    private HttpConfigCollector() {
    }

    public void addHttpConfigProvider(HttpConfigProvider provider) {
        if (provider == null) {
            return;
        }
        providers.add(provider);
        Flog.d(TAG, "addHttpConfigProvider, count: " + providers.size());
    }

    /**
     * The application interceptors of every provider, in the order they were added.
     */
    public List<Interceptor> gatherAppInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>();
        for (HttpConfigProvider provider : providers) {
            addAll(interceptors, provider.getAppInterceptors());
        }
        return interceptors;
    }

    /**
     * The network interceptors of every provider, in the order they were added.
     */
    public List<Interceptor> gatherNetworkInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>();
        for (HttpConfigProvider provider : providers) {
            addAll(interceptors, provider.getNetworkInterceptors());
        }
        return interceptors;
    }

    /**
     * The DNS of the first provider that gives one, or null for the system DNS.
     */
    public Dns gatherDns() {
        for (HttpConfigProvider provider : providers) {
            Dns dns = provider.getDns();
            if (dns != null) {
                return dns;
            }
        }
        return null;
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

    /**
     * What one plugin adds; it overrides only the parts it has.
     */
    public abstract static class HttpConfigProvider {
        public List<Interceptor> getAppInterceptors() {
            return null;
        }

        public List<Interceptor> getNetworkInterceptors() {
            return null;
        }

        public Dns getDns() {
            return null;
        }
    }
}
