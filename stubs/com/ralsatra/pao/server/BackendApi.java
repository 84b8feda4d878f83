// Part of the stand-in for the SDK's backend (see BackendServer): the paths and their answers.
package com.ralsatra.pao.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers each path. Paths the SDK's code names are answered as written there; the others follow
 * one scheme, "/game/{module}/{action}" on the host the request class is given (getHostGame()
 * already ends in "/game").
 * <p>
 * Result codes of the "result" envelope: 1 success, 10001 a parameter is missing or wrong, 10002
 * the thing asked for is unknown, 10003 the caller is not identified (no device id or login).
 */
final class BackendApi {

    static final int RESULT_OK = 1;
    static final int RESULT_BAD_PARAM = 10001;
    static final int RESULT_NOT_FOUND = 10002;
    static final int RESULT_NOT_IDENTIFIED = 10003;

    /** Uploaded log archives by key (the uri handed back). */
    static final Map<String, byte[]> LOG_FILES = new ConcurrentHashMap<>();
    private static final AtomicInteger LOG_SEQUENCE = new AtomicInteger();

    /** The wiki's resource titles, in the order WikiManager checks them. */
    static final List<String> WIKI_TITLES = Arrays.asList("404", "refresh", "forward", "back", "close",
            "long-bg", "short-bg", "loading");

    private static final String PRIVACY_PATH = "/api/gm/service/sdk/reminder";
    private static final List<String> PRIVACY_PAGES = Arrays.asList("policy", "privacy", "privacy_child", "third_part");

    private BackendApi() {
    }

    static void handle(BackendExchange ex) throws Exception {
        String line = ex.method + " " + ex.host + ex.path + (ex.query.isEmpty() ? "" : "?" + query(ex.query));
        BackendServer.REQUESTS.add(line);
        CountDownLatch hold = BackendServer.HOLDS.remove(ex.path);
        if (hold != null) {
            hold.await();
        }
        AtomicInteger failures = BackendServer.FAILURES.get(ex.path);
        if (failures != null && failures.getAndDecrement() > 0) {
            ex.json(503, error(RESULT_NOT_FOUND, "service unavailable"));
        } else {
            route(ex);
        }
        System.out.println("[backend] " + line + " -> " + ex.status());
    }

    private static void route(BackendExchange ex) throws Exception {
        String path = ex.path;
        switch (path) {
            case BackendAbTest.PATH:
                BackendAbTest.config(ex);
                return;
            case "/game/options":
                options(ex);
                return;
            case "/game/log/file":
                logFileUpload(ex);
                return;
            case "/game/log":
            case "/game/log/device":
                logReport(ex, path.endsWith("/device"));
                return;
            case "/game/heartbeat":
                heartbeat(ex);
                return;
            case "/game/hotfix/patch":
                hotfixPatch(ex);
                return;
            case "/game/lbs/gps/parse-location-info":
                location(ex);
                return;
            case PRIVACY_PATH:
                privacyText(ex);
                return;
            case "/activity/open/resList/page":
                wikiResList(ex);
                return;
            case "/wiki":
                BackendWiki.wikiPage(ex);
                return;
            case "/game/tracking/blacklist":
                trackingBlackList(ex);
                return;
            case "/game/hive/upload":
                hiveUpload(ex);
                return;
            case BackendUpgrade.VERSION_PATH:
                BackendUpgrade.version(ex);
                return;
            case BackendUpgrade.APK_PATH:
                BackendUpgrade.apk(ex);
                return;
            case "/game/attribution/active":
                BackendTracking.attributionActive(ex);
                return;
            case "/sync":
            case "/data_debug":
                BackendTracking.thinkingReceive(ex);
                return;
            case "/passport/channel/login":
                BackendPlatform.channelLogin(ex);
                return;
            case "/passport/user/info":
                BackendPlatform.userInfo(ex);
                return;
            case "/pay/product/list":
                BackendPlatform.productList(ex);
                return;
            case "/pay/limit/check":
                BackendPlatform.payLimitCheck(ex);
                return;
            case "/pay/order":
                BackendPlatform.order(ex);
                return;
            case "/pay/order/status":
                BackendPlatform.orderStatus(ex);
                return;
            case "/game/push/passport":
                BackendPush.passport(ex);
                return;
            case "/game/push/bind":
                BackendPush.bind(ex);
                return;
            case "/push/api/token":
                BackendPush.token(ex);
                return;
            case "/game/quickjump/config":
                BackendQuickJump.config(ex);
                return;
            case "/game/quickjump/image":
                BackendQuickJump.image(ex);
                return;
            case "/game/quickjump/page":
                BackendQuickJump.page(ex);
                return;
            case "/game/gateway/zone-list":
            case "/game/gateway/server-list":
            case "/game/gateway/all-zone-list":
            case "/game/gateway/all-server-list":
            case "/game/gateway/entire-zone-list":
            case "/game/gateway/server-info":
            case "/game/gateway/role-list":
            case "/game/gateway/account-info":
            case "/bs2/image-easydata/game/gateway/zone-list":
            case "/bs2/image-easydata/game/gateway/server-list":
            case "/bs2/image-easydata/game/gateway/all-zone-list":
            case "/bs2/image-easydata/game/gateway/all-server-list":
            case "/bs2/image-easydata/game/gateway/entire-zone-list":
            case "/bs2/oversea-game-cloud/game/gateway/zone-list":
            case "/bs2/oversea-game-cloud/game/gateway/server-list":
            case "/bs2/oversea-game-cloud/game/gateway/all-zone-list":
            case "/bs2/oversea-game-cloud/game/gateway/all-server-list":
            case "/bs2/oversea-game-cloud/game/gateway/entire-zone-list":
                BackendGateway.handle(ex);
                return;
            case "/game/notice/list":
                BackendNotice.list(ex);
                return;
            case "/game/sensitive/check":
                BackendSensitive.check(ex);
                return;
            case "/game/upload/file":
                BackendUpload.handle(ex);
                return;
            default:
                break;
        }
        if (path.startsWith("/game/log/file/")) {
            byte[] zip = LOG_FILES.get(path.substring("/game/log/file/".length()));
            sendOrNotFound(ex, "application/zip", zip);
        } else if (BackendHotfix.isSoCdnPath(path)) {
            BackendHotfix.soCdn(ex);
        } else if (path.startsWith("/game/hotfix/file/")) {
            BackendServer.Patch patch = BackendServer.sPatch;
            boolean match = patch != null && path.endsWith("/" + patch.fileName);
            sendOrNotFound(ex, "application/octet-stream", match ? patch.bytes : null);
        } else if (path.startsWith(PRIVACY_PATH + "/")) {
            privacyPage(ex, path.substring(PRIVACY_PATH.length() + 1));
        } else if (path.startsWith("/activity/open/res/")) {
            String file = path.substring("/activity/open/res/".length());
            String title = BackendFiles.wikiTitleOf(file);
            sendOrNotFound(ex, BackendFiles.contentType(file), title == null ? null : BackendFiles.wikiResource(title));
        } else {
            ex.json(404, error(RESULT_NOT_FOUND, "no such path: " + path));
        }
    }

    // ---- global options: GET {hostGame}/options?app_id= ----

    private static void options(BackendExchange ex) throws Exception {
        String appId = ex.param("app_id");
        if (isEmpty(appId)) {
            ex.json(200, error(RESULT_BAD_PARAM, "app_id is required"));
            return;
        }
        String deviceId = ex.deviceId();
        JSONObject options = ok();
        options.put("app_id", appId);
        options.put("env", envOf(ex.host));
        // The backend asks a device for its log until it holds one from it.
        boolean needLog = deviceId != null && !hasLogFrom(deviceId);
        options.put("upload_log", new JSONObject().put("upload_log",
                new JSONObject().put("need_upload", needLog).put("force_upload", false)));
        options.put("account_delete_switch", true);
        options.put("coupon_switch", false);
        options.put("feedback_enable", true);
        options.put("customer_service_im_url", ex.origin() + "/game/service/im?app_id=" + enc(appId));
        options.put("customer_feedback_url", ex.origin() + "/game/service/feedback?app_id=" + enc(appId));
        options.put("email_bind_switch", false);
        options.put("allin_pay_use_ks_unified", 1);
        options.put("privacy_remind", true);
        options.put("cdn_gm_domain", "https://cdn-online.example/bs2/image-easydata");
        // Performance reports and the ping loop stay off unless the operator switches them on
        // (allin.backend.switches=performance,ping); their hosts map to this machine.
        List<String> switches = Arrays.asList(System.getProperty(BackendServer.SWITCHES_PROPERTY, "").split(","));
        options.put("enable_network_ping", switches.contains("ping"));
        options.put("network_ping_interval", 60000);
        options.put("is_performance_report", switches.contains("performance"));
        options.put("sdk_old_http_report", false);
        options.put("sdk_tracking_config", new JSONObject()
                .put("fps_print_rate", 10).put("fps_report_rate", 120)
                .put("performanceInfo_print_rate", 20).put("performanceInfo_report_rate", 300));
        ex.json(200, options);
    }

    private static boolean hasLogFrom(String deviceId) {
        for (BackendServer.LogUpload upload : BackendServer.LOG_UPLOADS) {
            if (deviceId.equals(upload.deviceId)) {
                return true;
            }
        }
        return false;
    }

    // ---- log archive store: POST {hostGame}/log/file (multipart: app_id, file) ----

    private static void logFileUpload(BackendExchange ex) throws Exception {
        if (!"POST".equals(ex.method)) {
            ex.json(405, error(RESULT_BAD_PARAM, "POST only"));
            return;
        }
        String owner = ex.deviceId() != null ? ex.deviceId() : ex.gameId();
        if (owner == null) {
            ex.json(401, error(RESULT_NOT_IDENTIFIED, "no device id or login"));
            return;
        }
        if (ex.gameToken() != null && BackendServer.EXPIRED_TOKENS.contains(ex.gameToken())) {
            ex.json(401, error(RESULT_NOT_IDENTIFIED, "login token expired"));
            return;
        }
        BackendExchange.Upload file = ex.files.get("file");
        if (file == null || !isZip(file.bytes)) {
            ex.json(400, error(RESULT_BAD_PARAM, "a zip archive is required in part \"file\""));
            return;
        }
        String appId = isEmpty(ex.param("app_id")) ? "unknown" : ex.param("app_id");
        String key = "log/" + safe(appId) + "/" + safe(owner) + "/" + System.currentTimeMillis()
                + "-" + LOG_SEQUENCE.incrementAndGet() + ".zip";
        LOG_FILES.put(key, file.bytes);
        ex.json(200, ok().put("uri", key).put("url", ex.origin() + "/game/log/file/" + key));
    }

    // ---- log report: POST {hostGame}/log?app_id=&game_id=… or /log/device?app_id=&deviceId=, form uri ----

    private static void logReport(BackendExchange ex, boolean device) throws Exception {
        String appId = ex.param("app_id");
        String uri = ex.form.get("uri");
        if (isEmpty(appId) || isEmpty(uri)) {
            ex.json(200, error(RESULT_BAD_PARAM, "app_id and uri are required"));
            return;
        }
        String deviceId = device ? ex.query.get("deviceId") : ex.deviceId();
        String gameId = device ? null : ex.gameId();
        if (device ? isEmpty(deviceId) : gameId == null) {
            ex.json(200, error(RESULT_NOT_IDENTIFIED, device ? "deviceId is required" : "not logged in"));
            return;
        }
        byte[] zip = LOG_FILES.get(uri);
        if (zip == null) {
            ex.json(200, error(RESULT_NOT_FOUND, "no uploaded file " + uri));
            return;
        }
        BackendServer.LOG_UPLOADS.add(new BackendServer.LogUpload(uri, appId, deviceId, gameId, zip));
        ex.json(200, ok());
    }

    // ---- heartbeat: GET {hostGame}/heartbeat?app_id= ----

    private static void heartbeat(BackendExchange ex) throws Exception {
        if (isEmpty(ex.param("app_id"))) {
            ex.json(200, error(RESULT_BAD_PARAM, "app_id is required"));
            return;
        }
        JSONObject answer = ok().put("interval", BackendServer.sHeartbeatInterval);
        String token = ex.gameToken();
        if (token != null && BackendServer.EXPIRED_TOKENS.contains(token)) {
            ex.json(200, answer.put("token_expired", true));
            return;
        }
        answer.put("token_expired", false);
        JSONObject status = null;
        if (ex.gameId() != null) {
            status = BackendServer.USER_STATUS.remove(ex.gameId());
        }
        if (status == null && ex.deviceId() != null) {
            status = BackendServer.USER_STATUS.remove(ex.deviceId());
        }
        if (status != null) {
            answer.put("user_status", status);
        }
        ex.json(200, answer);
    }

    // ---- hotfix: GET {hotfix host}/game/hotfix/patch (HotfixInfoRequest) ----

    private static void hotfixPatch(BackendExchange ex) throws Exception {
        BackendServer.Patch patch = BackendServer.sPatch;
        JSONObject answer = new JSONObject().put("code", 1).put("message", "");
        if (patch == null) {
            answer.put("data", JSONObject.NULL);
        } else {
            answer.put("data", new JSONObject()
                    .put("taskId", Arrays.hashCode(patch.bytes) & 0x7fffffff)
                    .put("patchId", (int) (patch.createTime / 1000 & 0x7fffffff))
                    .put("taskCreateTime", patch.createTime)
                    .put("fileUrl", ex.origin() + "/game/hotfix/file/" + patch.fileName)
                    .put("fileName", patch.fileName)
                    .put("fileMd5", md5(patch.bytes)));
        }
        ex.json(200, answer);
    }

    // ---- location: GET {hostGame}/lbs/gps/parse-location-info?long=&lat= (RequestGetLocationInfo) ----

    private static void location(BackendExchange ex) throws Exception {
        double longitude;
        double latitude;
        try {
            longitude = Double.parseDouble(ex.param("long"));
            latitude = Double.parseDouble(ex.param("lat"));
        } catch (RuntimeException e) {
            ex.json(200, error(RESULT_BAD_PARAM, "long and lat must be numbers"));
            return;
        }
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            ex.json(200, error(RESULT_BAD_PARAM, "coordinates out of range"));
            return;
        }
        String address = String.format(Locale.US, "%.4f°%s, %.4f°%s", Math.abs(latitude), latitude >= 0 ? "N" : "S",
                Math.abs(longitude), longitude >= 0 ? "E" : "W");
        ex.json(200, ok().put("data", new JSONObject()
                .put("longitude", longitude).put("latitude", latitude).put("address", address)));
    }

    // ---- privacy text: GET {host_privacy}/api/gm/service/sdk/reminder?channel=&app_id=&package_channel= ----

    private static void privacyText(BackendExchange ex) throws Exception {
        StringBuilder links = new StringBuilder();
        String params = "?&channel=" + enc(nonNull(ex.param("channel"))) + "&app_id=" + enc(nonNull(ex.param("app_id")))
                + "&package_channel=" + enc(nonNull(ex.param("package_channel")));
        for (String page : PRIVACY_PAGES) {
            links.append("<a href=\"").append(ex.origin()).append(PRIVACY_PATH).append('/').append(page)
                    .append(params).append("\">《").append(privacyTitle(page)).append("》</a> ");
        }
        String html = "<p>请阅读并同意 " + links.toString().trim() + " 后开始游戏。</p>";
        ex.json(200, ok().put("data", new JSONObject().put("content", enc(html))));
    }

    private static void privacyPage(BackendExchange ex, String page) throws IOException {
        if (!PRIVACY_PAGES.contains(page)) {
            ex.html(404, "<html><body>no such page</body></html>");
            return;
        }
        ex.html(200, "<html><head><meta charset=\"utf-8\"><title>" + privacyTitle(page) + "</title></head><body><h1>"
                + privacyTitle(page) + "</h1><p>app " + escape(nonNull(ex.param("app_id"))) + ", channel "
                + escape(nonNull(ex.param("channel"))) + "</p></body></html>");
    }

    private static String privacyTitle(String page) {
        switch (page) {
            case "policy":
                return "用户许可及服务协议";
            case "privacy":
                return "隐私权保护政策";
            case "privacy_child":
                return "儿童隐私保护政策";
            default:
                return "第三方SDK清单";
        }
    }

    // ---- wiki resources: GET {host_wiki_res}/activity/open/resList/page?appLanguage=&positionId=&appIdString= ----

    private static void wikiResList(BackendExchange ex) throws Exception {
        if (isEmpty(ex.param("appIdString"))) {
            ex.json(200, new JSONObject().put("code", RESULT_BAD_PARAM).put("message", "appIdString is required"));
            return;
        }
        JSONArray list = new JSONArray();
        for (String title : WIKI_TITLES) {
            list.put(new JSONObject()
                    .put("title", title)
                    .put("src", ex.origin() + "/activity/open/res/" + BackendFiles.wikiFileName(title))
                    .put("srcMd5", md5(BackendFiles.wikiResource(title))));
        }
        ex.json(200, new JSONObject().put("code", 0).put("message", "")
                .put("data", new JSONObject().put("list", list)));
    }

    // ---- tracking black list: GET {host}/game/tracking/blacklist?app_id= ----

    private static void trackingBlackList(BackendExchange ex) throws Exception {
        if (isEmpty(ex.param("app_id"))) {
            ex.json(200, error(RESULT_BAD_PARAM, "app_id is required"));
            return;
        }
        ex.json(200, ok().put("data", new JSONArray(BackendServer.TRACKING_BLACK_LIST)));
    }

    // ---- tracking upload: POST {host_hive}/game/hive/upload?app_id=, JSON array body ----

    private static void hiveUpload(BackendExchange ex) throws Exception {
        JSONArray events;
        try {
            events = new JSONArray(ex.bodyText());
        } catch (Exception e) {
            ex.json(200, error(RESULT_BAD_PARAM, "body must be a JSON array").put("status", 0));
            return;
        }
        if (isEmpty(ex.param("app_id"))) {
            ex.json(200, error(RESULT_BAD_PARAM, "app_id is required").put("status", 0));
            return;
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null) {
                BackendServer.HIVE_EVENTS.add(event);
                // each record on the console, as the start command shows the requests
                JSONObject pack = event.optJSONObject("event_package");
                System.out.println("[backend] hive " + (pack == null ? event : pack.optString("action") + " "
                        + pack.opt("element_params")));
            }
        }
        ex.json(200, ok().put("status", 1).put("count", events.length()));
    }

    // ---- helpers ----

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result", RESULT_OK).put("error_msg", "");
    }

    private static JSONObject error(int result, String message) throws Exception {
        return new JSONObject().put("result", result).put("error_msg", message);
    }

    private static void sendOrNotFound(BackendExchange ex, String type, byte[] bytes) throws Exception {
        if (bytes == null) {
            ex.json(404, error(RESULT_NOT_FOUND, "no such file"));
        } else {
            ex.send(200, type, bytes);
        }
    }

    /** "online", "staging", "sandbox", "prt" from api.{env}.example; "online" for the default hosts. */
    private static String envOf(String host) {
        String[] labels = host.split("\\.");
        if (labels.length == 3 && Arrays.asList("staging", "sandbox", "prt").contains(labels[1])) {
            return labels[1];
        }
        return "online";
    }

    private static boolean isZip(byte[] bytes) {
        return bytes != null && bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K'
                && (bytes[2] == 3 || bytes[2] == 5) && (bytes[3] == 4 || bytes[3] == 6);
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String query(Map<String, String> query) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String safe(String value) {
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
