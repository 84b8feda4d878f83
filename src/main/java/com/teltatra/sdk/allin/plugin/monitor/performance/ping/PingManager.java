/*
 * Repeating network probe on one daemon scheduler thread: startPing schedules a round at once, and
 * each round schedules the next only after its own probes and reports end. Rounds therefore never
 * overlap, and the interval runs from the end of one round to the start of the next. A generation
 * number is raised on every start and captured by each scheduled task, so a round queued or
 * running before a stop and restart finds itself stale and neither probes nor reschedules. The
 * setters and the round share the host and param fields under the instance lock; runRound copies
 * them there, then calls ping and report outside the lock.
 */
package com.teltatra.sdk.allin.plugin.monitor.performance.ping;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.UrlUtils;
import com.teltatra.sdk.allin.plugin.monitor.performance.PerformanceConfig;
import com.teltatra.sdk.allin.plugin.monitor.performance.PerformanceManager;
import com.teltatra.sdk.allin.plugin.monitor.performance.PerformanceReport;
import com.teltatra.sdk.allin.plugin.monitor.performance.net.HttpCostInterceptor;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Network check: while started, every ping interval (the SDK's "getPingIntervalMillis", else
 * DEFAULT_INTERVAL_MILLIS) each SDK host ("getSdkHostSet") and each game host (setGameHostSet)
 * is resolved and probed PROBE_COUNT times; one allin_sdk_network_ping report per host gives the
 * DNS time, round trips and loss, with the game's custom params. Only the hosts named are probed.
 */
public class PingManager {
    private static final String TAG = "PingManager";

    /**
     * Used when the config gives no interval, gives a non-number, or gives zero or less.
     */
    static final long DEFAULT_INTERVAL_MILLIS = 60 * 1000L;
    /**
     * Floor for a configured interval: 2000 ms is raised to 5000 ms, while 30000 ms is kept.
     */
    static final long MIN_INTERVAL_MILLIS = 5 * 1000L;
    static final int PROBE_COUNT = 3;
    /**
     * Timeout of each reachability probe; a host that never answers costs up to 3 × 2000 = 6000 ms
     * per round, plus its DNS time.
     */
    static final int PROBE_TIMEOUT_MILLIS = 2000;

    /**
     * A single thread runs rounds, and the hosts within a round, strictly one after another; as a
     * daemon it does not hold the JVM open.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "allin-performance-ping");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Insertion order is kept and duplicates collapse, so each game host is probed once per round
     * in the order first given.
     */
    private final Set<String> mGameHostSet = new LinkedHashSet<>();
    private final Map<String, Object> mCustomParams = new HashMap<>();
    /**
     * The task waiting to run the next round; stopPing cancels it.
     */
    private ScheduledFuture<?> mNextRound;
    private boolean mRunning;
    /**
     * Raised on every start; compared with mRoundGeneration to tell a current round from a stale
     * one.
     */
    private int mGeneration;
    /**
     * Written only on the executor thread, by the task that is starting a round.
     */
    private int mRoundGeneration;

    private static class InstanceImpl {
        private static final PingManager mInstance = new PingManager();
    }

    public static PingManager getInstance() {
        return InstanceImpl.mInstance;
    }

    private PingManager() {
    }

    /**
     * Starts the rounds, the first one now; no-op while already started.
     */
    public synchronized void startPing() {
        if (mRunning) {
            Flog.d(TAG, "ping already started");
            return;
        }
        mRunning = true;
        // Example: stop, then start again while a generation-1 round is probing; this makes the
        // generation 2, the old round fails the check at its end and schedules nothing, and only
        // the new chain continues.
        mGeneration++;
        Flog.d(TAG, "start ping");
        scheduleRound(0);
    }

    private void scheduleRound(long delayMillis) {
        // Called with the lock held, from startPing or from the end of a round; the task keeps the
        // generation current at scheduling time.
        int generation = mGeneration;
        mNextRound = mExecutor.schedule(() -> {
            // Tells runRound which start this round belongs to.
            mRoundGeneration = generation;
            runRound();
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopPing() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        if (mNextRound != null) {
            // cancel(false) drops a round that is still waiting but lets a running one finish;
            // that round then sees mRunning false and schedules nothing more.
            mNextRound.cancel(false);
            mNextRound = null;
        }
        Flog.d(TAG, "stop ping");
    }

    /**
     * Replaces the game hosts probed from the next round on.
     */
    public synchronized void setGameHostSet(List<String> hosts) {
        // Cleared first, so a null list leaves no game hosts at all.
        mGameHostSet.clear();
        if (hosts == null) {
            return;
        }
        for (String host : hosts) {
            // Each entry is reduced to a host name through UrlUtils.getHost; entries that yield an
            // empty name are dropped.
            String name = UrlUtils.getHost(host, false);
            if (!TextUtils.isEmpty(name)) {
                mGameHostSet.add(name);
            }
        }
        Flog.d(TAG, "game hosts: " + mGameHostSet);
    }

    /**
     * Replaces the params added to every ping report.
     */
    public synchronized void setCustomParams(Map<String, Object> customParams) {
        // Replaces the previous params rather than merging; null leaves none.
        mCustomParams.clear();
        if (customParams != null) {
            mCustomParams.putAll(customParams);
        }
    }

    private void runRound() {
        Set<String> sdkHosts = new LinkedHashSet<>();
        Set<String> gameHosts;
        Map<String, Object> customParams;
        PerformanceConfig config = PerformanceManager.get().getConfig();
        // The SDK host list is read from the config each round, outside the lock; it is used only
        // when it is an Iterable, and each non-null element goes through String.valueOf and
        // UrlUtils.getHost.
        Object sdkHostSet = config.getParam("getSdkHostSet");
        if (sdkHostSet instanceof Iterable) {
            for (Object host : (Iterable<?>) sdkHostSet) {
                String name = host == null ? null : UrlUtils.getHost(String.valueOf(host), false);
                if (!TextUtils.isEmpty(name)) {
                    sdkHosts.add(name);
                }
            }
        }
        synchronized (this) {
            // Checked before any network work, so a stopped or superseded round ends without
            // probing or reporting.
            if (!mRunning || mRoundGeneration != mGeneration) {
                return;
            }
            // Copies taken, so a setter called during probing affects only later rounds.
            gameHosts = new LinkedHashSet<>(mGameHostSet);
            customParams = new HashMap<>(mCustomParams);
        }
        for (String host : sdkHosts) {
            report(ping(host), "sdk", customParams, config);
        }
        for (String host : gameHosts) {
            // A host named in both lists is probed once and reported as "sdk".
            if (!sdkHosts.contains(host)) {
                report(ping(host), "game", customParams, config);
            }
        }
        synchronized (this) {
            if (mRunning && mRoundGeneration == mGeneration) {
                // The interval is read from the config again at every round, so a changed value
                // applies from the next round on.
                scheduleRound(getIntervalMillis(config));
            }
        }
    }

    private static long getIntervalMillis(PerformanceConfig config) {
        Object interval = config.getParam("getPingIntervalMillis");
        // A missing or non-number value counts as 0; for example 0 gives 60000 ms, 2000 gives 5000
        // ms, 30000 stays 30000 ms.
        long millis = interval instanceof Number ? ((Number) interval).longValue() : 0;
        if (millis <= 0) {
            return DEFAULT_INTERVAL_MILLIS;
        }
        return Math.max(millis, MIN_INTERVAL_MILLIS);
    }

    private static PingResult ping(String host) {
        PingResult result = new PingResult(host);
        long dnsStart = System.nanoTime();
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (Exception e) {
            // On a DNS failure the result keeps ip null, dnsMillis -1 and received 0, and no probe
            // is made.
            result.error = "dns failed: " + e.getMessage();
            return result;
        }
        result.dnsMillis = (System.nanoTime() - dnsStart) / 1000000L;
        result.ip = address.getHostAddress();
        for (int i = 0; i < PROBE_COUNT; i++) {
            long start = System.nanoTime();
            boolean reached;
            try {
                reached = address.isReachable(PROBE_TIMEOUT_MILLIS);
            } catch (Exception e) {
                reached = false;
                // The loop continues after a probe throws; error keeps the message of the last
                // probe that threw, even when other probes reached the host.
                result.error = e.getMessage();
            }
            long rtt = (System.nanoTime() - start) / 1000000L;
            if (reached) {
                result.received++;
                result.totalRtt += rtt;
                // -1 means no probe has answered yet, so the first answering probe sets the
                // minimum.
                result.minRtt = result.minRtt < 0 ? rtt : Math.min(result.minRtt, rtt);
                result.maxRtt = Math.max(result.maxRtt, rtt);
            }
        }
        return result;
    }

    private static void report(PingResult result, String hostType, Map<String, Object> customParams,
                               PerformanceConfig config) {
        // Custom params go in first, then the host's cost info, then the ping fields, so a ping
        // key overrides a same-named custom or cost key.
        Map<String, Object> params = new HashMap<>(customParams);
        params.putAll(HttpCostInterceptor.getCostInfo(result.host));
        params.put("allinPingHost", result.host);
        params.put("allinPingHostType", hostType);
        params.put("allinPingIp", result.ip == null ? "" : result.ip);
        params.put("allinPingDnsCost", result.dnsMillis);
        params.put("allinPingSent", PROBE_COUNT);
        params.put("allinPingReceived", result.received);
        // A DNS failure counts as total loss; otherwise, for example, 2 of 3 answered gives (3 −
        // 2) / 3 ≈ 0.333.
        params.put("allinPingLoss", result.ip == null ? 1.0 : (PROBE_COUNT - result.received) / (double) PROBE_COUNT);
        // Integer average over answering probes only, e.g. a total of 95 ms over 2 gives 47; -1
        // when none answered.
        params.put("allinPingAvgRtt", result.received == 0 ? -1 : result.totalRtt / result.received);
        params.put("allinPingMinRtt", result.minRtt);
        params.put("allinPingMaxRtt", result.received == 0 ? -1 : result.maxRtt);
        params.put("allinPingResult", result.received > 0 ? 1 : 0);
        if (!TextUtils.isEmpty(result.error)) {
            params.put("allinPingError", result.error);
        }
        Object networkType = config.getParam("getNetworkType");
        params.put("allinNetworkType", networkType == null ? "" : String.valueOf(networkType));
        params.put(PerformanceManager.KEY_SCENE, PerformanceManager.get().getSceneName());
        PerformanceManager.get().printLog("ping " + params);
        PerformanceReport.report(PerformanceReport.ALLIN_SDK_NETWORK_PING, params);
    }

    /**
     * -1 marks a DNS time or round trip that was not measured.
     */
    private static class PingResult {
        final String host;
        String ip;
        String error;
        long dnsMillis = -1;
        int received;
        long totalRtt;
        long minRtt = -1;
        long maxRtt = -1;

        PingResult(String host) {
            this.host = host;
        }
    }
}
