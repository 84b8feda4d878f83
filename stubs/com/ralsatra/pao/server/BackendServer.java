// Stands in for the SDK's backend (global options, log upload, heartbeat, hotfix patches, location,
// privacy text, wiki resources, tracking black list and upload, …): one plain HTTPS server on this
// machine's loopback, port 443. It answers each path the SDK's request classes call, computed from
// the request, in the shapes the SDK parses. The SDK's fixed host names reach it through the run's
// -Djdk.net.hosts.file, and its certificate is trusted through -Djavax.net.ssl.trustStore (both
// made at build; see README). Nothing here calls out.
package com.ralsatra.pao.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * The stand-in backend. {@link #start()} from a test or the start command (idempotent), {@link
 * #stop()} to free the port. The static setters are the backend's operator side: what it holds
 * about users, devices and releases; tests use them to make the backend say something, the SDK
 * only ever sees HTTP.
 * <p>
 * System properties: allin.backend.keystore (PKCS12 with the server key, default
 * target/backend/server.p12), allin.backend.storepass (default changeit), allin.backend.port
 * (default 443), allin.backend.switches (the options switches on, of "performance,ping").
 */
public final class BackendServer {

    public static final String KEYSTORE_PROPERTY = "allin.backend.keystore";
    public static final String STOREPASS_PROPERTY = "allin.backend.storepass";
    public static final String PORT_PROPERTY = "allin.backend.port";
    public static final String SWITCHES_PROPERTY = "allin.backend.switches";

    private static BackendServer sRunning;

    // ---- what the backend holds (shared by all requests; reset() clears it) ----
    /** Path → how many more requests on it get HTTP 503. */
    static final Map<String, AtomicInteger> FAILURES = new ConcurrentHashMap<>();
    /** Path → the latch the next request on it waits for before it is answered. */
    static final Map<String, CountDownLatch> HOLDS = new ConcurrentHashMap<>();
    /** Game id or device id → the status the next heartbeat of that user/device carries. */
    static final Map<String, JSONObject> USER_STATUS = new ConcurrentHashMap<>();
    static final List<String> EXPIRED_TOKENS = new CopyOnWriteArrayList<>();
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    static final List<LogUpload> LOG_UPLOADS = new CopyOnWriteArrayList<>();
    static final List<String> TRACKING_BLACK_LIST = new CopyOnWriteArrayList<>();
    static final List<JSONObject> HIVE_EVENTS = new CopyOnWriteArrayList<>();
    static volatile int sHeartbeatInterval = 60;
    static volatile Patch sPatch;

    private final HttpsServer server;
    private final ExecutorService executor;

    private BackendServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts the server once per JVM (later calls return the running one).
     */
    public static synchronized BackendServer start() {
        if (sRunning != null) {
            return sRunning;
        }
        String keystore = System.getProperty(KEYSTORE_PROPERTY, "target/backend/server.p12");
        char[] password = System.getProperty(STOREPASS_PROPERTY, "changeit").toCharArray();
        int port = Integer.getInteger(PORT_PROPERTY, 443);
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "backend-stand-in");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.createContext("/", exchange -> {
                try {
                    BackendApi.handle(new BackendExchange(exchange));
                } catch (Throwable t) {
                    System.out.println("[backend] " + exchange.getRequestURI() + " failed: " + t);
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            });
            server.start();
            sRunning = new BackendServer(server, executor);
            System.out.println("[backend] stand-in backend on https://" + server.getAddress().getHostString()
                    + ":" + server.getAddress().getPort());
            return sRunning;
        } catch (BindException e) {
            throw new IllegalStateException("backend stand-in: port " + port + " is taken (another run?)", e);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in: cannot start with key store " + keystore, e);
        }
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.server.stop(0);
            sRunning.executor.shutdownNow();
            sRunning = null;
        }
    }

    public static synchronized boolean isRunning() {
        return sRunning != null;
    }

    /**
     * Forgets everything the backend was told or received (not the server itself).
     */
    public static void reset() {
        FAILURES.clear();
        HOLDS.clear();
        USER_STATUS.clear();
        EXPIRED_TOKENS.clear();
        REQUESTS.clear();
        LOG_UPLOADS.clear();
        BackendApi.LOG_FILES.clear();
        TRACKING_BLACK_LIST.clear();
        HIVE_EVENTS.clear();
        sHeartbeatInterval = 60;
        sPatch = null;
    }

    /** The next {@code times} requests on this path (e.g. "/game/options") get HTTP 503. */
    public static void failNext(String path, int times) {
        FAILURES.put(path, new AtomicInteger(times));
    }

    /** The next request on this path is answered only once {@code release} is counted down. */
    public static void holdNext(String path, CountDownLatch release) {
        HOLDS.put(path, release);
    }

    /** Seconds the heartbeat answer tells the SDK to wait. */
    public static void setHeartbeatInterval(int seconds) {
        sHeartbeatInterval = seconds;
    }

    /**
     * The next heartbeat of this user (game id) or device (device id) carries this status;
     * remindType 1 = dialog, 2 = toast.
     */
    public static void setUserStatus(String gameIdOrDeviceId, String message, boolean isLogout, int remindType) {
        JSONObject status = new JSONObject();
        try {
            status.put("message", message);
            status.put("is_logout", isLogout);
            status.put("remind_type", remindType);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        USER_STATUS.put(gameIdOrDeviceId, status);
    }

    /** Heartbeats carrying this login token are answered token_expired; the log store refuses it. */
    public static void expireToken(String gameToken) {
        EXPIRED_TOKENS.add(gameToken);
    }

    /** Releases a hotfix patch: /game/hotfix/patch offers it, /game/hotfix/file/{fileName} serves it. */
    public static void publishPatch(String fileName, byte[] bytes) {
        sPatch = new Patch(fileName, bytes);
    }

    /** Event names the tracking black list answers. */
    public static void setTrackingBlackList(List<String> events) {
        TRACKING_BLACK_LIST.clear();
        TRACKING_BLACK_LIST.addAll(events);
    }

    /** Every request so far, as "METHOD host/path?query", oldest first. */
    public static List<String> requests() {
        return Collections.unmodifiableList(new ArrayList<>(REQUESTS));
    }

    /** The log archives reported through /game/log or /game/log/device, oldest first. */
    public static List<LogUpload> logUploads() {
        return Collections.unmodifiableList(new ArrayList<>(LOG_UPLOADS));
    }

    /** The tracking events received on /game/hive/upload, oldest first. */
    public static List<JSONObject> hiveEvents() {
        return Collections.unmodifiableList(new ArrayList<>(HIVE_EVENTS));
    }

    /**
     * Runs the server on its own until the process is killed.
     */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** One log archive the SDK reported. */
    public static final class LogUpload {
        public final String uri;
        public final String appId;
        public final String deviceId;
        /** Null for a device upload (not logged in). */
        public final String gameId;
        /** The archive, as uploaded to /game/log/file. */
        public final byte[] zip;

        LogUpload(String uri, String appId, String deviceId, String gameId, byte[] zip) {
            this.uri = uri;
            this.appId = appId;
            this.deviceId = deviceId;
            this.gameId = gameId;
            this.zip = zip;
        }
    }

    /** A released hotfix patch. */
    static final class Patch {
        final String fileName;
        final byte[] bytes;
        final long createTime = System.currentTimeMillis();

        Patch(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }
}
