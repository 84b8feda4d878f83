/*
 * Measures round trips to one host for the game and reports them as JSON. Both entry points lead
 * into ping, which reads and clamps the params, resolves the host once, then runs up to pingTime
 * probes in turn, sleeping between them and stopping when the overall deadline has passed. Each
 * probe uses the system ping tool for IPv4 addresses when that tool is executable; IPv6 addresses,
 * a missing tool or a failed process fall back to InetAddress.isReachable. The per-probe times are
 * then folded into counts, a loss rate and min, avg and max. pingSync blocks its caller, while
 * pingAsync runs the same work on a ThreadUtil thread and reports through BaseWrapperManager.
 */
package com.teltatra.sdk.allin.internaltools.ping;

import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.internaltools.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pings the one host the game names, a number of times: with the system's ping tool where the
 * device has it (/system/bin/ping), else with InetAddress.isReachable. Params: domain (a host name,
 * an IP or a url), onceTimeOutMs (default 1000), pingTime (count, default 4), pingTimeBetweenMS
 * (default 200), globalTimeOutMS (default 10000; no new ping starts after it).
 * <p>
 * Result: {domain, ip, sent, received, lossRate (0..1), minRtt, avgRtt, maxRtt (ms, -1 when none
 * answered), rtts:[ms or -1 per ping], method}. pingAsync answers "pingAsync" with 1 and this
 * result, or 20052 when the host cannot be resolved or the params are wrong.
 */
public class PingManager {

    private static final String TAG = "PingManager";

    private static final String SYSTEM_PING = "/system/bin/ping";
    /**
     * Takes the round trip from a ping output line: "time=12.3 ms" gives 12.3 and "time<1ms" gives
     * 1. The first line that matches wins.
     */
    private static final Pattern RTT = Pattern.compile("time[=<]([0-9.]+) ?ms");

    /**
     * Created eagerly with the class, so getInstance needs no locking. The manager holds no
     * per-call fields, so concurrent pings share no data.
     */
    private static final PingManager sInstance = new PingManager();

    public static PingManager getInstance() {
        return sInstance;
    }

    private PingManager() {
    }

    /**
     * Blocks until done; null when the domain is missing or cannot be resolved.
     */
    public JSONObject pingSync(Map<String, Object> params) {
        // Resolution and JSON errors become a logged null here. A null params map also ends here,
        // because ping reports it as an empty domain.
        try {
            return ping(params);
        } catch (PingException e) {
            Flog.e(TAG, "pingSync: " + e.getMessage());
            return null;
        }
    }

    public void pingAsync(final Map<String, Object> params) {
        // The probes and the sleeps between them block, so the work runs off the caller's thread.
        // The result or the error code goes to the game through the wrapper callback, under
        // "commonComp".
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = ping(params);
                    BaseWrapperManager.getInstance().wrapperCallback("commonComp", "pingAsync", 1, "success", result);
                } catch (PingException e) {
                    Flog.e(TAG, "pingAsync: " + e.getMessage());
                    BaseWrapperManager.getInstance().wrapperCallback("commonComp", "pingAsync",
                            Constants.GET_PING_RESULT_ERROR_CODE, e.getMessage(), null);
                }
            }
        });
    }

    private JSONObject ping(Map<String, Object> params) throws PingException {
        // A null params map yields a null domain and so the "domain is empty" error. This check
        // must come before intParam, which reads params with no null test.
        String domain = host(params == null ? null : params.get("domain"));
        if (TextUtils.isEmpty(domain)) {
            throw new PingException("domain is empty");
        }
        // Each number is clamped into its range: pingTime 500 becomes 100, and pingTimeBetweenMS
        // -5 becomes 0.
        int onceTimeout = intParam(params, "onceTimeOutMs", 1000, 1, 60000);
        int count = intParam(params, "pingTime", 4, 1, 100);
        int between = intParam(params, "pingTimeBetweenMS", 200, 0, 60000);
        int globalTimeout = intParam(params, "globalTimeOutMS", 10000, 1, 600000);

        InetAddress address;
        try {
            // Resolved once up front, so every probe targets the same address and the reported ip
            // is the one probed.
            address = InetAddress.getByName(domain);
        } catch (Exception e) {
            throw new PingException("cannot resolve " + domain + ": " + e.getMessage());
        }
        // The system tool is used only for IPv4 addresses. An IPv6 address, or a device without an
        // executable /system/bin/ping, goes straight to isReachable, and "method" reports which
        // path was taken.
        boolean useSystemPing = !(address instanceof Inet6Address) && new File(SYSTEM_PING).canExecute();
        // The deadline uses nanoTime because it is monotonic and unaffected by changes to the wall
        // clock.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(globalTimeout);
        List<Double> rtts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // There is no sleep before the first probe. The deadline is checked after each sleep,
            // so a long gap can end the run before the next ping, and "sent" counts only pings
            // that started.
            if (i > 0) {
                sleep(between);
            }
            if (System.nanoTime() >= deadline) {
                break;
            }
            long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            // Each probe gets the smaller of its own timeout and what is left of the global one,
            // but at least 1 ms. With onceTimeOutMs 1000 and 350 ms left, it gets 350.
            int timeout = (int) Math.max(1, Math.min(onceTimeout, left));
            rtts.add(useSystemPing ? systemPing(address, timeout) : reachPing(address, timeout));
        }

        int received = 0;
        // -1 marks that no reply has come yet. min adopts the first reply, while max can start at
        // -1 because any reply is at least 0.
        double min = -1;
        double max = -1;
        double sum = 0;
        JSONArray list = new JSONArray();
        for (double rtt : rtts) {
            try {
                // Every probe is kept in send order, including lost ones, which are stored as -1.
                list.put(rtt);
            } catch (JSONException ignored) {
            }
            if (rtt >= 0) {
                received++;
                sum += rtt;
                min = min < 0 ? rtt : Math.min(min, rtt);
                max = Math.max(max, rtt);
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("domain", domain);
            result.put("ip", address.getHostAddress());
            result.put("sent", rtts.size());
            result.put("received", received);
            // Loss is failed probes over sent probes: 4 sent and 3 answered gives 0.25. If the
            // deadline stopped the loop before any ping, sent is 0 and loss is 1.0.
            result.put("lossRate", rtts.isEmpty() ? 1.0 : (rtts.size() - received) / (double) rtts.size());
            result.put("minRtt", round(min));
            // The average is over answered probes only, so lost pings do not lower it. With none
            // answered it is -1, like minRtt and maxRtt.
            result.put("avgRtt", received == 0 ? -1 : round(sum / received));
            result.put("maxRtt", round(max));
            result.put("rtts", list);
            result.put("method", useSystemPing ? "icmp" : "reachable");
        } catch (JSONException e) {
            throw new PingException("result json: " + e.getMessage());
        }
        Flog.d(TAG, "ping " + domain + ": " + result);
        return result;
    }

    /**
     * One echo request with the system tool; the round trip in ms, -1 when none came back.
     */
    private static double systemPing(InetAddress address, int timeoutMs) {
        // ping's -W option takes whole seconds, so the timeout in ms is rounded up: 350 ms becomes
        // 1 s and 1500 ms becomes 2 s.
        int seconds = Math.max(1, (timeoutMs + 999) / 1000);
        Process process = null;
        try {
            // "-c 1" sends a single echo. stderr is merged into stdout, so the reader drains error
            // text as well.
            process = new ProcessBuilder(SYSTEM_PING, "-c", "1", "-W", String.valueOf(seconds), address.getHostAddress())
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = RTT.matcher(line);
                    if (matcher.find()) {
                        return Double.parseDouble(matcher.group(1));
                    }
                }
            }
            // The output ended without a time line, so the request got no answer; it is reported
            // as lost.
            return -1;
        } catch (Exception e) {
            Flog.w(TAG, "system ping failed: " + e.getMessage());
            // If the tool cannot be started or read, the probe falls back to isReachable with the
            // same timeout instead of counting as lost.
            return reachPing(address, timeoutMs);
        } finally {
            if (process != null) {
                // The process is destroyed in every case, including after an early return on the
                // first time line, so no ping process outlives its probe.
                process.destroy();
            }
        }
    }

    /**
     * One reachability probe (ICMP when allowed, else a TCP echo attempt); ms or -1.
     */
    private static double reachPing(InetAddress address, int timeoutMs) {
        // The reported ms is the elapsed time of the whole isReachable call, not a figure taken
        // from a packet.
        long start = System.nanoTime();
        try {
            if (address.isReachable(timeoutMs)) {
                // Nanoseconds become fractional milliseconds: 12,345,678 ns gives 12.345678, which
                // round later turns into 12.35.
                return (System.nanoTime() - start) / 1e6;
            }
        } catch (Exception e) {
            Flog.w(TAG, "isReachable failed: " + e.getMessage());
        }
        return -1;
    }

    /**
     * The host of a url, or the text itself.
     */
    private static String host(Object value) {
        // A value that is not a String, such as a number, counts as no domain.
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim();
        if (text.contains("://")) {
            return Uri.parse(text).getHost();
        }
        return text;
    }

    private static int intParam(Map<String, Object> params, String key, int def, int min, int max) {
        Object value = params.get(key);
        if (value == null) {
            return def;
        }
        try {
            // The value is parsed through its string form, so Integer, Double and numeric strings
            // all work: "2.7" gives 2, and then the range clamp applies. Text that is not a number
            // falls back to the default.
            int parsed = (int) Double.parseDouble(String.valueOf(value));
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double round(double value) {
        // Rounds to two decimals and turns every negative value into -1: 12.3456 gives 12.35.
        return value < 0 ? -1 : Math.round(value * 100) / 100.0;
    }

    private static void sleep(long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the remaining probes still run. While the flag
            // stays set, each later sleep throws at once and so skips its pause.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Carries the message that pingAsync passes to the game along with the error code.
     */
    private static class PingException extends Exception {
        PingException(String message) {
            super(message);
        }
    }
}
