/*
 * Answers the gateway's zone, server, role and account queries over KwaiHttp. init sets config and
 * the dynamic listener once, and every call reads them. The list queries share fetchList, which
 * uses the CDN host on a query's first attempt and the API host after that, and reports through
 * reported. getServerList has its own CDN step and then pages the API host through
 * fetchServerPage. The caller's AtomicInteger is the only retry state: each attempt raises it, and
 * another attempt is made only while it is below MAX_ATTEMPTS, so a query whose counter starts at
 * 0 gets at most one more attempt.
 */
package com.teltatra.sdk.allin.plugin.gateway.presenters;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.plugin.gateway.GatewayConfig;
import com.teltatra.sdk.allin.plugin.gateway.GatewayReport;
import com.teltatra.sdk.allin.plugin.gateway.listener.GatewayResultListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.GetRoleListListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.IDynamicParameterListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.ServerListListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.ZoneListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the gateway queries. A zone or server list is read first from the CDN copy and, if that
 * fails, from the API host; the AtomicInteger of a query counts its attempts (0 = first), and
 * each list query reports its outcome with the source that answered ("cdn" or "server"). The
 * queries that need the SDK login go to the game host and are retried once on a network error.
 * Answers arrive on the main thread.
 */
public class GatewayPresenter {
    private static final String TAG = "Gateway";

    static final String SOURCE_CDN = "cdn";
    static final String SOURCE_SERVER = "server";

    /**
     * init has not run.
     */
    static final int CODE_NOT_INIT = 20021;
    /**
     * The answer said success but carried no data.
     */
    static final int CODE_BAD_ANSWER = 20022;

    /**
     * Attempts of one query: the CDN (or a first try) and the API host (or a retry).
     */
    private static final int MAX_ATTEMPTS = 2;
    /**
     * Stops paging a server list that never says it is done.
     */
    private static final int MAX_PAGES = 100;

    /**
     * Null until init; every public query checks it first and fails with CODE_NOT_INIT.
     */
    private GatewayConfig config;
    /**
     * May be null: then the page size is 0, the game id and token are "", and getGameHost uses its
     * fallback.
     */
    private IDynamicParameterListener dynamicListener;

    /**
     * One request of a query, on the host chosen for the attempt.
     */
    private interface Request {
        /**
         * Lets fetchList repeat the same query on the CDN host and then on the API host.
         */
        KwaiHttp.KwaiHttpDescriber<JSONObject> on(String host);
    }

    /**
     * Where a list query's answer goes, with the source that gave it.
     */
    private interface ListResult {
        void onSuccess(JSONObject data, String source);

        void onFail(int code, String msg, String source);
    }

    /**
     * One of GatewayReport's result reports: result (1 = success), error message, source.
     */
    private interface Report {
        void report(int result, String errorMsg, String source);
    }

    public void init(GatewayConfig config, IDynamicParameterListener listener) {
        this.config = config;
        this.dynamicListener = listener;
    }

    public void getGameZone(AtomicInteger attempt, final ZoneListener listener) {
        if (notReady(listener)) {
            return;
        }
        // Like the other list queries, this goes through fetchList, and reported sends the
        // GatewayReport event before the listener gets the answer.
        fetchList(attempt, host -> api().getZoneList(host, appParams()), reported(GatewayReport::reportGetGameZoneResult, listener));
    }

    /**
     * The CDN copy holds the whole list; the API host is read page by page when a page size is
     * set (option game_server_page_size). A failure after the first page hands over the servers
     * fetched so far.
     */
    public void getServerList(final AtomicInteger attempt, final long zoneId, final ServerListListener listener) {
        // Uses the plain check because this listener's onFail takes a third argument; the partial
        // list is null here.
        if (notReady()) {
            listener.onFail(CODE_NOT_INIT, "gateway is not initialised", null);
            return;
        }
        // The CDN is tried only on the first attempt. The counter is raised before the request, so
        // the fallback call below takes the API path.
        if (attempt.get() == 0 && hasCdn()) {
            attempt.incrementAndGet();
            api().getServerList(config.getCdnHost(), appParams(), zoneId, null, null).subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                @Override
                public void onResponse(JSONObject answer) {
                    JSONObject data = dataOf(answer);
                    if (data != null) {
                        GatewayReport.reportGetServerListResult(1, "", SOURCE_CDN);
                        listener.onSuccess(data);
                    } else {
                        Flog.w(TAG, "cdn server list failed: " + answer.optString("error_msg"));
                        // A CDN answer without data, like a CDN network error, falls back to the
                        // API host whatever the error, by calling this method again, which now
                        // takes the API path.
                        getServerList(attempt, zoneId, listener);
                    }
                }

                @Override
                public void onFailure(KwaiNetException e) {
                    Flog.w(TAG, "cdn server list failed: " + e.getErrorCode() + " " + e.getMessage());
                    getServerList(attempt, zoneId, listener);
                }
            });
            return;
        }
        // Worked counts: with a CDN, the CDN attempt (1) is followed by the API attempt (2), which
        // leaves no retry. Without one, the API is tried (1) and, after a transient first-page
        // failure, tried again (2).
        attempt.incrementAndGet();
        fetchServerPage(attempt, zoneId, 1, new JSONArray(), listener);
    }

    private void fetchServerPage(final AtomicInteger attempt, final long zoneId, final int page,
                                 final JSONArray collected, final ServerListListener listener) {
        // Read on every page. A size of 0 or less sends no page fields, and the answer is taken as
        // the whole list. Size 20 asks for pages 1, 2, … of 20 each while hasMore is true.
        int pageSize = getPageSize();
        api().getServerList(config.getHost(), appParams(), zoneId, pageSize > 0 ? page : null, pageSize > 0 ? pageSize : null)
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject answer) {
                        JSONObject data = dataOf(answer);
                        if (data == null) {
                            fail(failCode(answer), failMsg(answer), false);
                            return;
                        }
                        JSONArray servers = data.optJSONArray("serverList");
                        // The servers of each page are appended to one shared array, in page
                        // order.
                        for (int i = 0; servers != null && i < servers.length(); i++) {
                            collected.put(servers.opt(i));
                        }
                        // Paging stops at page 100 even when hasMore stays true, and the list
                        // collected so far is then answered as a success.
                        if (pageSize > 0 && data.optBoolean("hasMore") && page < MAX_PAGES) {
                            fetchServerPage(attempt, zoneId, page + 1, collected, listener);
                            return;
                        }
                        GatewayReport.reportGetServerListResult(1, "", SOURCE_SERVER);
                        listener.onSuccess(serverList(zoneId, collected));
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        fail(e.getErrorCode(), e.getMessage(), isTransient(e.getErrorCode()));
                    }

                    private void fail(int code, String msg, boolean transientError) {
                        // Only a first-page failure is retried, and from page 1 again; a later
                        // page fails the query at once. Answers without data are never retried,
                        // only transient network or 5xx errors.
                        if (page == 1 && retry(attempt, transientError, "server list", code, msg)) {
                            attempt.incrementAndGet();
                            fetchServerPage(attempt, zoneId, 1, collected, listener);
                            return;
                        }
                        GatewayReport.reportGetServerListResult(code, msg, SOURCE_SERVER);
                        // A failure after page 1 hands over what was collected, in the success
                        // shape; a first-page failure hands over null.
                        listener.onFail(code, msg, page > 1 ? serverList(zoneId, collected) : null);
                    }
                });
    }

    public void getAllZoneList(AtomicInteger attempt, final GatewayResultListener listener) {
        if (notReady(listener)) {
            return;
        }
        fetchList(attempt, host -> api().getAllZoneList(host, appParams()), reported(GatewayReport::reportGetAllZoneListResult, listener));
    }

    public void getAllServerList(AtomicInteger attempt, final long zoneId, final GatewayResultListener listener) {
        if (notReady(listener)) {
            return;
        }
        fetchList(attempt, host -> api().getAllServerList(host, appParams(), zoneId), reported(GatewayReport::reportGetAllServerListResult, listener));
    }

    public void getEntireZoneList(AtomicInteger attempt, final GatewayResultListener listener) {
        if (notReady(listener)) {
            return;
        }
        fetchList(attempt, host -> api().getEntireZoneList(host, appParams()), reported(GatewayReport::reportGetEntireZoneListResult, listener));
    }

    /**
     * Always answers through onResult, with the answer's result/error_msg/data, or the error code
     * and message of a request that failed.
     */
    public void getRoleList(final AtomicInteger attempt, final Map<String, Object> query,
                            final GetRoleListListener listener) {
        // This listener has no onFail, so even the not-initialised case is answered as a result
        // envelope.
        if (notReady()) {
            listener.onResult(envelope(CODE_NOT_INIT, "gateway is not initialised"));
            return;
        }
        attempt.incrementAndGet();
        // The caller's map is copied rather than passed on, and a null query becomes an empty map.
        Map<String, Object> params = query == null ? new HashMap<>() : new HashMap<>(query);
        // Role and account queries go to the game host, with the game id and token from the
        // dynamic listener; server info goes to the API host.
        api().getRoleList(getGameHost(), params, config.getAppId(), getString("getGameId"), getString("getGameToken"))
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject answer) {
                        // Any answer is handed over as it is, whatever its result; only request
                        // failures are retried or wrapped.
                        listener.onResult(answer);
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        // Worked counts: the first call raises the counter to 1. A transient
                        // failure then retries, raising it to 2, and a second failure is answered
                        // as an envelope.
                        if (retry(attempt, isTransient(e.getErrorCode()), "role list", e.getErrorCode(), e.getMessage())) {
                            getRoleList(attempt, query, listener);
                            return;
                        }
                        listener.onResult(envelope(e.getErrorCode(), e.getMessage()));
                    }
                });
    }

    public void queryGameServerInfo(final AtomicInteger attempt, final GatewayResultListener listener) {
        if (notReady(listener)) {
            return;
        }
        attempt.incrementAndGet();
        // Unlike the list queries, this has no CDN step: each attempt goes to the API host, and
        // DataSubscriber handles the answer and the final failure.
        api().getServerInfo(config.getHost(), appParams())
                .subscribe(new DataSubscriber(listener) {
                    @Override
                    public void onFailure(KwaiNetException e) {
                        if (retry(attempt, isTransient(e.getErrorCode()), "server info", e.getErrorCode(), e.getMessage())) {
                            queryGameServerInfo(attempt, listener);
                            return;
                        }
                        super.onFailure(e);
                    }
                });
    }

    public void queryGameAccountInfo(final GatewayResultListener listener) {
        if (notReady(listener)) {
            return;
        }
        // This query takes no counter and is never retried, and no GatewayReport event is sent.
        api().getAccountInfo(getGameHost(), config.getAppId(), getString("getGameId"), getString("getGameToken"))
                .subscribe(new DataSubscriber(listener));
    }

    /**
     * Tries the CDN first (when there is one), then the API host.
     */
    private void fetchList(final AtomicInteger attempt, final Request request, final ListResult result) {
        // getAndIncrement does the check and the count in one step, so only the call that finds 0
        // may use the CDN.
        final boolean cdn = attempt.getAndIncrement() == 0 && hasCdn();
        final String source = cdn ? SOURCE_CDN : SOURCE_SERVER;
        request.on(cdn ? config.getCdnHost() : config.getHost()).subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
            @Override
            public void onResponse(JSONObject answer) {
                JSONObject data = dataOf(answer);
                if (data != null) {
                    result.onSuccess(data, source);
                } else {
                    // An answer without data counts toward another attempt only when it came from
                    // the CDN; an answer from the API host is final.
                    next(failCode(answer), failMsg(answer), cdn);
                }
            }

            @Override
            public void onFailure(KwaiNetException e) {
                // Any CDN failure may move on to the API host, but an API failure only when
                // isTransient holds.
                next(e.getErrorCode(), e.getMessage(), cdn || isTransient(e.getErrorCode()));
            }

            private void next(int code, String msg, boolean again) {
                // Worked counts: with a CDN, a failure at attempt 1 tries the API host, and its
                // failure at 2 ends the query. Without a CDN, a transient API failure at 1 tries
                // the API host once more.
                if (again && attempt.get() < MAX_ATTEMPTS) {
                    Flog.w(TAG, source + " failed (" + code + " " + msg + "), trying again");
                    fetchList(attempt, request, result);
                    return;
                }
                // The source is that of the last attempt, so a failed fallback is reported as
                // "server".
                result.onFail(code, msg, source);
            }
        });
    }

    /**
     * Hands an answer's data object to a GatewayResultListener.
     */
    private static class DataSubscriber implements KwaiHttp.KwaiHttpSubscriber<JSONObject> {
        private final GatewayResultListener listener;

        DataSubscriber(GatewayResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(JSONObject answer) {
            // The data rules match the list queries: result 1 with a data object succeeds, and
            // anything else fails with failCode and failMsg.
            JSONObject data = dataOf(answer);
            if (data != null) {
                listener.onSuccess(data);
            } else {
                listener.onFail(failCode(answer), failMsg(answer));
            }
        }

        @Override
        public void onFailure(KwaiNetException e) {
            listener.onFail(e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Reports a list query's outcome, then hands it to the listener.
     */
    private static ListResult reported(final Report report, final GatewayResultListener listener) {
        return new ListResult() {
            @Override
            public void onSuccess(JSONObject data, String source) {
                report.report(1, "", source);
                listener.onSuccess(data);
            }

            @Override
            public void onFail(int code, String msg, String source) {
                report.report(code, msg, source);
                listener.onFail(code, msg);
            }
        };
    }

    /**
     * The answer's data when its result says success, else null.
     */
    private static JSONObject dataOf(JSONObject answer) {
        // A missing result counts as -1, and data must be a JSON object; an array under data also
        // gives null.
        return answer.optInt("result", -1) == 1 ? answer.optJSONObject("data") : null;
    }

    /**
     * The error code of an answer without data: its result, or CODE_BAD_ANSWER when that says success.
     */
    private static int failCode(JSONObject answer) {
        int code = answer.optInt("result", -1);
        // Returning 1 here would tell listeners the query succeeded, so CODE_BAD_ANSWER marks the
        // missing data instead.
        return code == 1 ? CODE_BAD_ANSWER : code;
    }

    private static String failMsg(JSONObject answer) {
        // Falls back to "no data" when the answer carries no error_msg.
        return answer.optString("error_msg", "no data");
    }

    /**
     * Whether a failed query gets its second attempt: a transient error with attempts left.
     */
    private static boolean retry(AtomicInteger attempt, boolean transientError, String what, int code, String msg) {
        // Only decides and logs; callers raise the counter themselves when they retry.
        if (transientError && attempt.get() < MAX_ATTEMPTS) {
            Flog.w(TAG, what + " failed, retry: " + code + " " + msg);
            return true;
        }
        return false;
    }

    /**
     * app_id, channel and app_version, in that order.
     */
    private Map<String, Object> appParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app_id", config.getAppId());
        params.put("channel", config.getChannel());
        params.put("app_version", config.getAppVersion());
        return params;
    }

    private GatewayRequest api() {
        return KwaiHttp.ins().create(GatewayRequest.class);
    }

    private boolean notReady() {
        if (config == null) {
            Flog.e(TAG, "gateway is not initialised");
            return true;
        }
        return false;
    }

    private boolean notReady(GatewayResultListener listener) {
        if (notReady()) {
            listener.onFail(CODE_NOT_INIT, "gateway is not initialised");
            return true;
        }
        return false;
    }

    private boolean hasCdn() {
        // An unset or empty CDN host skips the CDN step entirely.
        return !TextUtils.isEmpty(config.getCdnHost());
    }

    /**
     * A network error or an HTTP 5xx, which a second try may get past.
     */
    private static boolean isTransient(int code) {
        // Worked cases: 503 and the network code are transient; 404 is not.
        return code == KwaiNetException.ERROR_CODE_NETWORK || (code >= 500 && code < 600);
    }

    private int getPageSize() {
        Object value = dynamicListener == null ? null : dynamicListener.getParams("getServerListPageSize");
        // Accepts a Number or numeric text, so 20 and "20" both give 20. Null or text like "all"
        // gives 0, which turns paging off.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getGameHost() {
        String gameHost = getString("getGameHost");
        // The game host is the API host's /game.
        return TextUtils.isEmpty(gameHost) ? config.getHost() + "/game" : gameHost;
    }

    private String getString(String key) {
        Object value = dynamicListener == null ? null : dynamicListener.getParams(key);
        // A missing value gives "", so the id and token are sent as empty text rather than null.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The same {zoneId, serverList} shape serves for a full answer and for a partial one handed
     * over on failure.
     */
    private static JSONObject serverList(long zoneId, JSONArray servers) {
        JSONObject data = new JSONObject();
        try {
            data.put("zoneId", zoneId);
            data.put("serverList", servers);
        } catch (JSONException e) {
            Flog.e(TAG, "server list data: " + e.getMessage());
        }
        return data;
    }

    private static JSONObject envelope(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code);
            json.put("error_msg", msg);
            // An empty data array gives a failure envelope the same shape as a success answer.
            json.put("data", new JSONArray());
        } catch (JSONException e) {
            Flog.e(TAG, "role list answer: " + e.getMessage());
        }
        return json;
    }
}
