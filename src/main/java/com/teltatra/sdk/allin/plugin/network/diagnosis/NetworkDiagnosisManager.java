package com.teltatra.sdk.allin.plugin.network.diagnosis;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.UrlUtils;
import com.teltatra.sdk.allin.plugin.network.diagnosis.task.TaskCallBack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Network diagnosis for the game: the route from the device to one host. The host is resolved
 * once and only its address is probed: one ping per hop with a growing TTL, through the system
 * ping tool, until the host answers or MAX_HOPS; where there is no ping tool, one reachability
 * probe of the host. Tasks run one at a time on a worker thread.
 */
public class NetworkDiagnosisManager {
    private static final String TAG = "NetworkDiagnosis";

    static final int MAX_HOPS = 30;
    static final int HOP_TIMEOUT_SECONDS = 1;
    static final int PROBE_TIMEOUT_MILLIS = 3000;

    private static final Pattern FROM_PATTERN = Pattern.compile("[Ff]rom ([0-9a-fA-F.:]+)");
    private static final Pattern TIME_PATTERN = Pattern.compile("time[=<]([0-9.]+) ?ms");

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "allin-network-diagnosis");
        thread.setDaemon(true);
        return thread;
    });

    private static class InstanceImpl {
        private static final NetworkDiagnosisManager mInstance = new NetworkDiagnosisManager();
    }

    public static NetworkDiagnosisManager getInstance() {
        return InstanceImpl.mInstance;
    }

    private NetworkDiagnosisManager() {
    }

    /**
     * Traces the route to the host; the callback hears the trace text (one line per hop) or the
     * failure (no host, host not resolved).
     *
     * @param host        a host name or address; a URL gives its host
     * @param useJNITrace asks for the native tracer, which this build does not carry: the Java
     *                    tracer runs instead
     */
    public void traceRoute(Context context, String host, boolean useJNITrace, TaskCallBack callBack) {
        final String hostName = UrlUtils.getHost(host, true);
        mExecutor.execute(() -> {
            try {
                if (TextUtils.isEmpty(hostName)) {
                    throw new IllegalArgumentException("host is empty");
                }
                if (useJNITrace) {
                    Flog.w(TAG, "native trace route is not available, use the java one");
                }
                String result = traceRoute(hostName);
                if (callBack != null) {
                    callBack.onFinish(result);
                }
            } catch (Exception e) {
                Flog.e(TAG, "trace route to " + hostName + " failed: " + e);
                if (callBack != null) {
                    callBack.onFailed(e);
                }
            }
        });
    }

    private String traceRoute(String host) throws UnknownHostException {
        InetAddress address = InetAddress.getByName(host);
        String ip = address.getHostAddress();
        StringBuilder trace = new StringBuilder();
        trace.append("traceroute to ").append(host).append(" (").append(ip).append("), ")
                .append(MAX_HOPS).append(" hops max\n");
        String pingTool = address instanceof Inet6Address ? "ping6" : "ping";
        for (int ttl = 1; ttl <= MAX_HOPS; ttl++) {
            Hop hop;
            try {
                hop = pingHop(pingTool, ip, ttl);
            } catch (IOException e) {
                // No ping tool: one direct probe of the host stands for the whole route.
                Flog.d(TAG, "no " + pingTool + " tool (" + e.getMessage() + "), probe the host");
                trace.setLength(0);
                trace.append("traceroute to ").append(host).append(" (").append(ip).append("), direct probe\n");
                trace.append(probe(address)).append('\n');
                return trace.toString();
            }
            trace.append(ttl).append("  ").append(hop.line()).append('\n');
            if (ip.equals(hop.from)) {
                break;
            }
        }
        return trace.toString();
    }

    /**
     * One ping to the address with this TTL: who answered (the host or a router on the way).
     */
    private static Hop pingHop(String pingTool, String ip, int ttl) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(pingTool, "-c", "1", "-W", String.valueOf(HOP_TIMEOUT_SECONDS),
                "-t", String.valueOf(ttl), ip);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        Hop hop = new Hop();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (hop.from == null) {
                    Matcher from = FROM_PATTERN.matcher(line);
                    if (from.find()) {
                        hop.from = stripColon(from.group(1));
                    }
                }
                if (hop.millis == null) {
                    Matcher time = TIME_PATTERN.matcher(line);
                    if (time.find()) {
                        hop.millis = time.group(1);
                    }
                }
            }
        } finally {
            try {
                if (!process.waitFor(HOP_TIMEOUT_SECONDS + 2, TimeUnit.SECONDS)) {
                    process.destroy();
                }
            } catch (InterruptedException e) {
                process.destroy();
                Thread.currentThread().interrupt();
            }
        }
        return hop;
    }

    private static String stripColon(String address) {
        return address.endsWith(":") ? address.substring(0, address.length() - 1) : address;
    }

    private static String probe(InetAddress address) {
        long start = System.nanoTime();
        boolean reached;
        try {
            reached = address.isReachable(PROBE_TIMEOUT_MILLIS);
        } catch (IOException e) {
            reached = false;
        }
        if (!reached) {
            return "1  *";
        }
        double millis = (System.nanoTime() - start) / 1e6;
        return "1  " + address.getHostAddress() + "  " + String.format(Locale.US, "%.3f", millis) + " ms";
    }

    private static class Hop {
        String from;
        String millis;

        String line() {
            if (from == null) {
                return "*";
            }
            return from + (millis == null ? "" : "  " + millis + " ms");
        }
    }
}
