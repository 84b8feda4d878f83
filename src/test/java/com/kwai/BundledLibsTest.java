/*
 * Exercises the bundled libraries under Robolectric: each test drives one library's public calls
 * against shadowed Android services and checks returned values, logcat lines or callbacks. The
 * shared helpers set up state. connectWifi makes Wi‑Fi the connected, active network; await pumps
 * the main looper until a value appears; logged finds a log line by its prefix. Tests that need a
 * server start their own, an HttpServer on a free loopback port or BackendServer. Several tests
 * change state between two identical calls, such as granting a permission, connecting Wi‑Fi or
 * logging in, so that the same result is checked before and after.
 */
package com.kwai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.*;
import android.net.wifi.*;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.kwai.chat.kwailink.probe.http.*;
import com.kwai.middleware.azeroth.Azeroth2;
import com.kwai.middleware.azeroth.net.handler.*;
import com.kwai.middleware.leia.handler.LeiaSecurity;
import com.kwai.plugins.assets.*;
import com.kwai.video.hodor.util.HodorCacheUtil;
import com.kwai.video.hodor.util.HodorNetworkUtilsCached;
import com.ralsatra.pao.server.*;
import com.sun.net.httpserver.HttpServer;
import com.valneria.apm.cloudcontrol.APMCCStrategy;
import com.valneria.apm.wifi.WifiScanner;
import com.velbeno.experiment.*;
import com.velbeno.utility.GlobalConfig;
import com.xiaomi.gamesdk.*;
import com.zaltatec.sdk.apk.ApkUtils;
import com.zaltatec.sdk.life.LifeCycleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Supplier;

import okhttp3.Request;

/**
 * The bundled libraries (com.kwai, com.valneria, com.velbeno, com.zaltatec, com.xiaomi.gamesdk),
 * each through its public call. Every address they reach is on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class BundledLibsTest {

    /**
     * The application every test configures; system services are fetched from it, so the shadows
     * set up here are the ones the libraries are handed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Retries up to 200 times, idling the main looper and sleeping 50 ms each round, which gives
     * posted or background work about 10 seconds to land; after that it returns the supplier's
     * last answer, possibly null, so a timeout fails as a null assertion.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return value.get();
    }

    /**
     * Returns the first message under the tag that begins with start, or null; that null is what
     * await treats as "not yet", so the two together wait for a log line.
     */
    private static String logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(start)).findFirst().orElse(null);
    }

    /**
     * Registers one connected Wi‑Fi NetworkInfo both as the TYPE_WIFI entry and as the active
     * network, so code asking either way sees Wi‑Fi up.
     */
    private void connectWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The velbeno test compares getActiveNetworkTypeName against exactly this "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the shadow leaves the name out
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
    }

    @Test
    public void httpProbeFollowsRedirectsCapsTheBodyAndReportsFailures() throws Exception {
        // Port 0 lets the system choose a free port; it is read back for the request URLs and for
        // the absolute redirect target.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = server.getAddress().getPort();
        // Paths /go and /again answer 302 with a Location header; every other path answers 200
        // with X-Probe: yes and, except for HEAD, the 11-byte body "hello probe".
        server.createContext("/", ex -> {
            boolean again = ex.getRequestURI().getPath().equals("/again");
            boolean redirect = again || ex.getRequestURI().getPath().equals("/go");
            boolean body = !redirect && !"HEAD".equals(ex.getRequestMethod());
            // /go moves to another host name, /again to a path on the same connection
            ex.getResponseHeaders().add(redirect ? "Location" : "X-Probe", again ? "/ok" : redirect ? "http://127.0.0.1:" + port + "/ok" : "yes");
            // A length of -1 tells HttpServer no body follows; 11 is the UTF-8 byte length of
            // "hello probe".
            ex.sendResponseHeaders(redirect ? 302 : 200, body ? 11 : -1);
            ex.getResponseBody().write(body ? "hello probe".getBytes(StandardCharsets.UTF_8) : new byte[0]);
            ex.close();
        });
        server.start();
        try {
            HttpInfo info = new HttpInfo();
            info.request.url = "http://localhost:" + port + "/go";
            // The probe follows /go to /ok. The final response is the 200 with its body and
            // header, phaseResults keeps the 302 as the first phase, and the DNS result still
            // names localhost, the requested host.
            HttpResult result = Http.run(info);
            assertEquals(200, result.response.status.code);
            assertEquals("hello probe", result.response.body.bodyContent);
            assertTrue(result.response.headers.stream().anyMatch(h -> h.key.equalsIgnoreCase("X-Probe") && h.value.equals("yes")));
            assertEquals("localhost", result.response.dnsResult.domainName);
            assertEquals(302, result.phaseResults.get(0).response.status.code);
            // With a limit of 5 the 11-byte body is cut to its first five bytes, "hello", and
            // contentLength reports 5 rather than 11.
            info.request.bodyLengthLimit = 5;
            result = Http.run(info);
            assertEquals("hello", result.response.body.bodyContent);
            assertEquals(5, result.response.body.contentLength);
            // The same request sent as HEAD still gives 200, and bodyContent is null because the
            // handler wrote nothing.
            info.request.method = HttpMethod.HEAD;
            result = Http.run(info);
            assertEquals(200, result.response.status.code);
            assertNull(result.response.body.bodyContent);
            HttpInfo again = new HttpInfo();
            again.request.url = "http://localhost:" + port + "/again";
            result = Http.run(again);
            assertEquals("a redirect over the same connection is its own phase", 2, result.phaseResults.size());
            assertEquals(302, result.phaseResults.get(0).response.status.code);
            assertEquals(200, result.phaseResults.get(1).response.status.code);
            // callCost may not exceed the time since callStart on the elapsedRealtime clock; a
            // timestamp counted from boot would fail this bound.
            assertTrue("the call's cost, not the uptime: " + result.callCost,
                    result.callCost <= android.os.SystemClock.elapsedRealtime() - result.callStart);
        } finally {
            server.stop(0);
        }
        // Runs after the server is stopped: a host under the reserved .invalid name cannot
        // resolve, so the result has status 0 and a failure log starting with onFailure.
        HttpInfo unknown = new HttpInfo();
        unknown.request.url = "http://no-such-host.invalid/";
        HttpResult failed = Http.run(unknown);
        assertEquals(0, failed.response.status.code);
        assertTrue(failed.requestFailLog, failed.requestFailLog.startsWith("onFailure"));
    }

    @Test
    public void azerothBuildsCookieHeadersQueryAndSignature() {
        // A mutable HashMap copy, so the later put changes what the proxy answers.
        Map<String, Object> values = new HashMap<>(Map.of("getAppContext", app, "getDeviceId", "dev1",
                "getServiceId", "api", "getServiceToken", "tok", "getLatitude", 30.5,
                "getSecurity", (LeiaSecurity) text -> "signed:" + text));
        Azeroth2.appContext = app;
        // Each extractor method answers from values by its name; otherwise the default for its
        // return type ("" for String, false, 0.0), and null for any other type.
        Azeroth2.paramExtractor = (AzerothParamExtractor) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AzerothParamExtractor.class}, (proxy, method, args) -> values.getOrDefault(method.getName(),
                        Map.of(String.class, "", boolean.class, false, double.class, 0.0).get(method.getReturnType())));
        AzerothParamProcessor processor = new AzerothParamProcessor(Azeroth2.paramExtractor);
        // The cookie pairs did with the device id and api_st with the service token; the Cookie
        // header joins them as "did=dev1;api_st=tok".
        assertEquals("{did=dev1, api_st=tok}", processor.getCommonCookie().toString());
        assertEquals("did=dev1;api_st=tok", processor.getCommonHeaders().get("Cookie"));
        Map<String, String> query = processor.getCommonQuery();
        assertEquals("dev1", query.get("did"));
        // The lat parameter appears only once ACCESS_FINE_LOCATION is granted, and then carries
        // getLatitude as "30.5".
        assertFalse("no location without the permission", query.containsKey("lat"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("30.5", processor.getCommonQuery().get("lat"));
        Request request = new Request.Builder().url("https://api.online.example/rest/a").build();
        // The signed text is the method, the URL path and the parameters sorted by key, "a=1&b=2"
        // although b was passed first; the stub signer prefixes "signed:", so the expected value
        // shows the exact string handed to it.
        assertEquals("{__clientSign=signed:GET&/rest/a&a=1&b=2}",
                processor.processSignature(request, Map.of("b", "2", "a", "1")).toString());
        // An empty device id makes getCommonQuery throw IllegalArgumentException.
        values.put("getDeviceId", "");
        assertThrows(IllegalArgumentException.class, processor::getCommonQuery);
    }

    @Test
    public void assetsLoadRangesSyncAndAsync() throws Exception {
        // The first 16 bytes read straight from the asset are the reference; middle decodes bytes
        // 2 to 4, matching offset 2 and length 3.
        String name = "allin_developer_config.properties";
        byte[] head;
        try (InputStream in = app.getAssets().open(name)) {
            head = in.readNBytes(16);
        }
        String middle = new String(head, 2, 3, StandardCharsets.UTF_8);
        assertArrayEquals(head, AssetsUtil.syncLoadBytes(app, name, 0, 16));
        assertEquals(middle, AssetsUtil.syncLoadFile(app, name, 2, 3));
        // A missing asset gives an empty array or empty string, not an exception.
        assertEquals(0, AssetsUtil.syncLoadBytes(app, "missing.bin", 0, 16).length);
        assertEquals("", AssetsUtil.syncLoadFile(app, "missing.bin", 0, 16));
        // Both callbacks share one queue, and each async load is polled before the next starts, so
        // the two results cannot be mixed up.
        BlockingQueue<Object> loaded = new ArrayBlockingQueue<>(2);
        AssetsJavaProxy proxy = new AssetsJavaProxy();
        proxy.setLoadBytesCallback(loaded::add);
        proxy.setLoadFileCallback(loaded::add);
        proxy.asyncLoadBytes(app, name, 0, 16);
        assertArrayEquals(head, (byte[]) loaded.poll(10, TimeUnit.SECONDS));
        proxy.asyncLoadFile(app, name, 2, 3);
        assertEquals(middle, loaded.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void hodorCacheKeysAndNetworkState() throws Exception {
        // A clientCacheKey parameter is the key itself; an m3u8ClientCacheKey value k gets the
        // suffix "_v2Fixed".
        assertEquals("abc", HodorCacheUtil.getCacheKey("http://cdn-online.example/v.mp4?clientCacheKey=abc", false));
        assertEquals("k_v2Fixed", HodorCacheUtil.getCacheKey("http://cdn-online.example/v.m3u8?m3u8ClientCacheKey=k", false));
        // Without such a parameter the key is the MD5 of the path alone, "/a/v.mp4", ignoring host
        // and query; %032x keeps the leading zeros of the 32 hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("/a/v.mp4".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)),
                HodorCacheUtil.getCacheKey("http://cdn-online.example/a/v.mp4?x=1", false));
        // LTE is reported as "4G", and Wi‑Fi reads as disconnected until connectWifi.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", com.kwai.video.hodor.util.NetworkUtils.getMobileType(app).second);
        assertFalse(com.kwai.video.hodor.util.NetworkUtils.isWifiConnected(app));
        connectWifi();
        assertTrue(com.kwai.video.hodor.util.NetworkUtils.isWifiConnected(app));
    }

    @Test
    public void hodorCachedNetworkStateFollowsNetworkUtils() throws Exception {
        // NR is reported as "5G" by the cached utility, and NetworkUtils maps "5G" to a pair whose
        // first value is 4.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("5G", HodorNetworkUtilsCached.getMobileType(app));
        assertEquals(Integer.valueOf(4), com.kwai.video.hodor.util.NetworkUtils.convertMobileNetworkTypePair("5G").first);
        connectWifi();
        assertTrue(HodorNetworkUtilsCached.IsWifiConnected(app));
    }

    /**
     * A scan entry with just the fields the scanner test needs: BSSID, primary and centre
     * frequency, channel width and signal level.
     */
    private static ScanResult scanResult(String bssid, int frequency, int center, int width, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.frequency = frequency;
        result.centerFreq0 = center;
        result.channelWidth = width;
        result.level = level;
        return result;
    }

    @Test
    public void wifiScannerPostsLinkAndHostsOnLoopbackAndLimitsItsRate() throws Exception {
        connectWifi();
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setLinkSpeed(433);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0xfcffffff; // a /30: the host probes stay within 127.0.0.0-3
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        shadowOf(wifiManager).setScanResults(List.of( // 80 MHz at 5210 overlaps 40 MHz at 5190
                scanResult("02:00:00:00:00:01", 5180, 5210, ScanResult.CHANNEL_WIDTH_80MHZ, -50),
                scanResult("02:00:00:00:00:02", 5190, 5190, ScanResult.CHANNEL_WIDTH_40MHZ, -70)));
        // scan starts the scan, and the broadcast, flagged as updated results, is what completes
        // it.
        WifiScanner scanner = new WifiScanner(app, new APMCCStrategy(60));
        scanner.scan();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        // rssi -50 and width 80 are those of the entry whose BSSID matches the connection. The one
        // interference is the 40 MHz network: 5190 ± 20 spans 5170 to 5210 MHz, inside the 80 MHz
        // span of 5210 ± 40, 5170 to 5250 MHz.
        assertEquals("postWifiInfo gateway=127.0.0.1 band=2 linkSpeed=433 rssi=-50 width=80 interferences=1",
                await(() -> logged("TApmNativeHelper", "postWifiInfo")));
        assertNotNull(await(() -> logged("TApmNativeHelper", "postWifiHosts")));
        // A second scan straight after the first is refused and logged under APM as too often.
        scanner.scan();
        assertNotNull(logged("APM", "Failed to scan wifi info, too often"));
        scanner.onDestroy();
    }

    /**
     * The parsed value of the key's experiment, or null when the manager holds no config for it.
     */
    private static Object abValue(String key) throws Exception {
        ABConfig config = ABManager.getInstance().getABConfig(key);
        return config == null ? null : config.getParsedValue();
    }

    @Test
    public void abExperimentsComeFromTheBackendAndFollowTheLogin() throws Exception {
        BackendServer.start();
        ABManager manager = ABManager.getInstance();
        manager.init(app, "", new DefaultABLogger(), null);
        manager.onApplicationCreate();
        // getAllValues reads the stored configs without caching a miss (getABConfig would)
        assertEquals(true, await(() -> manager.getAllValues().get("ab_new_home_page")));
        // The colour experiment is set for user u7 only, so a visitor gets null. After
        // onLoginChanged("u7") the observer receives "red" and getABConfig returns it.
        BackendAbTest.setConfig("u7", "ab_shop_color", 0, 2, "red");
        BlockingQueue<Object> changed = new ArrayBlockingQueue<>(4);
        manager.addObserver("ab_shop_color", (key, config) -> changed.add(config.getParsedValue()));
        assertNull("not for a visitor", abValue("ab_shop_color"));
        manager.onLoginChanged("u7");
        assertEquals("red", changed.poll(10, TimeUnit.SECONDS));
        assertEquals("red", abValue("ab_shop_color"));
    }

    @Test
    public void velbenoNetworkUtilsReadTheStateAndUrls() {
        // GlobalConfig is given the context before the utility calls are made.
        GlobalConfig.setApplicationContext(app);
        connectWifi();
        assertTrue(com.velbeno.utility.NetworkUtils.isWifiConnected(app));
        assertEquals("WIFI", com.velbeno.utility.NetworkUtils.getActiveNetworkTypeName(app));
        assertEquals("api.online.example", com.velbeno.utility.NetworkUtils.getHost("https://API.Online.example/p?q=1"));
        assertEquals("127.0.0.1", com.velbeno.utility.NetworkUtils.getIp("https://localhost/"));
        assertEquals("a+b%26c", com.velbeno.utility.NetworkUtils.encode("a b&c"));
    }

    @Test
    public void apkUtilsListsTheApkAndHexes() {
        // With false, the first listed path is the app's own package code path; toHex writes two
        // lowercase, zero-padded digits per byte.
        ApkUtils apkUtils = ApkUtils.getInstance(app);
        assertEquals(app.getPackageCodePath(), apkUtils.getApkPaths(false)[0]);
        assertEquals("0fa0", ApkUtils.toHex(new byte[] {0x0f, (byte) 0xa0}));
        // the file's open mode is one of the code's hidden (blank) strings: nothing is read
        assertEquals(0, apkUtils.getZipOffsets(app.getPackageCodePath()).getCentralDirOffset());
    }

    @Test
    public void lifeCycleHelperTracksTheTopActivity() {
        // Callbacks are registered before the activity is built, so setup's create, start and
        // resume are recorded, making the activity the top and the app foreground.
        LifeCycleHelper.getInstance(app).registerLifeCycle(app);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Activity.class.getName(), LifeCycleHelper.getTopActivity(app));
        assertTrue(LifeCycleHelper.isForeground(app));
        // Pausing and stopping makes isForeground false while the activity is still on the stack.
        controller.pause().stop();
        assertFalse(LifeCycleHelper.isForeground(app));
        // The stack is keyed by the activity's hash code, so clearing that key leaves no top
        // activity.
        LifeCycleHelper.clearActivityStack(app, controller.get().hashCode());
        assertNull(LifeCycleHelper.getTopActivity(app));
    }

    @Test
    public void gameHelperNeedsMiuiAndDeliversThermalLevels() throws Exception {
        GameHelper helper = GameHelper.getInstance();
        // getGameMode is -1 until the system version property is set, then 0.
        assertEquals(-1, helper.getGameMode());
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        assertEquals(0, helper.getGameMode());
        // The logged booster request carries the argument 2 as its system value.
        helper.querySystemInfo(2);
        assertTrue("the booster is asked for the system chosen", ShadowLog.getLogsForTag("MiPlatformAppBoosterManager")
                .stream().anyMatch(log -> log.msg.equals("sync 1011 {\"system\":2}")));
        // A booster event of type 1 whose bundle holds thermal_level 3 reaches the registered
        // listener as the level 3.
        BlockingQueue<Integer> levels = new ArrayBlockingQueue<>(1);
        helper.registerThermalChangedListener(levels::add);
        Bundle data = new Bundle();
        data.putInt("thermal_level", 3);
        BoosterCallbackDispatcher.getInstance().notifyEvent(1, data);
        assertEquals(Integer.valueOf(3), levels.poll(10, TimeUnit.SECONDS));
    }
}
