package com.teltatra.sdk.allin.plugin.monitor.performance.net;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Interceptor;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Response;
import com.teltatra.sdk.allin.plugin.monitor.performance.PerformanceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Network interceptor of the SDK's HTTP client: times each request on the wire (connection to
 * response headers) and keeps the totals per host. The ping report of a host carries them.
 */
public class HttpCostInterceptor implements Interceptor {

    private static final Map<String, long[]> sCostByHost = new ConcurrentHashMap<>();
    private static final int COUNT = 0;
    private static final int FAILED = 1;
    private static final int TOTAL_MILLIS = 2;
    private static final int MAX_MILLIS = 3;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String host = request.url().host();
        long start = System.nanoTime();
        try {
            Response response = chain.proceed(request);
            record(host, (System.nanoTime() - start) / 1000000L, !response.isSuccessful());
            return response;
        } catch (IOException e) {
            record(host, (System.nanoTime() - start) / 1000000L, true);
            throw e;
        }
    }

    private static void record(String host, long costMillis, boolean failed) {
        long[] cost = sCostByHost.computeIfAbsent(host, key -> new long[4]);
        synchronized (cost) {
            cost[COUNT]++;
            if (failed) {
                cost[FAILED]++;
            }
            cost[TOTAL_MILLIS] += costMillis;
            cost[MAX_MILLIS] = Math.max(cost[MAX_MILLIS], costMillis);
        }
        PerformanceManager.get().printLog("http " + host + " cost " + costMillis + "ms" + (failed ? " (failed)" : ""));
    }

    /**
     * The totals for the host since the app started: allinHttpCount, allinHttpFailed,
     * allinHttpAvgCost, allinHttpMaxCost (ms); empty when no request went there.
     */
    public static Map<String, Object> getCostInfo(String host) {
        Map<String, Object> info = new HashMap<>();
        long[] cost = host == null ? null : sCostByHost.get(host);
        if (cost == null) {
            return info;
        }
        synchronized (cost) {
            info.put("allinHttpCount", cost[COUNT]);
            info.put("allinHttpFailed", cost[FAILED]);
            info.put("allinHttpAvgCost", cost[COUNT] == 0 ? 0 : cost[TOTAL_MILLIS] / cost[COUNT]);
            info.put("allinHttpMaxCost", cost[MAX_MILLIS]);
        }
        return info;
    }
}
