/*
 * Queries the notice list of one type, adds each notice's web page address, and answers a
 * GameNoticeListener. A successful list is saved per type when the cache option is on. Any
 * failure, whether a network error, a result other than 1 or a missing list, goes through fail.
 * fail answers the saved list as a success when the cache option is on and the saved list can be
 * read. Each query reports a call event first, then one result event when it answers, with the
 * count and whether the cache was used. The dynamic values (server id, page addresses, cache
 * switch) are read from the config's listener on every query.
 */
package com.teltatra.sdk.allin.plugin.gamenotice;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the game notices of a type for the current server. Each notice gets a "url": the notice
 * web page for the screen's orientation (options game_notice_horizontal/vertical_screen_url, else
 * the notice page) with its id. With the option game_notice_cache_switch on, the last list of a
 * type is kept and answered when a query fails.
 */
public class GameNoticeManager {
    private static final String TAG = "GameNotice";

    /**
     * Cached lists live in this MMKV file, one entry per type: type 3 is stored under
     * "notice_list_3".
     */
    private static final String CACHE_FILE = "allin_game_notice";
    private static final String CACHE_KEY_PREFIX = "notice_list_";

    /**
     * init has not run.
     */
    private static final int CODE_NOT_INIT = 20001;
    /**
     * The answer said success but carried no list.
     */
    private static final int CODE_BAD_ANSWER = 20002;

    /**
     * Set by init; until then every query fails with CODE_NOT_INIT.
     */
    private NoticeConfig config;

    private static class Holder {
        private static final GameNoticeManager INS = new GameNoticeManager();
    }

    public static GameNoticeManager getIns() {
        return Holder.INS;
    }

    private GameNoticeManager() {
    }

    public void init(NoticeConfig config) {
        this.config = config;
    }

    /**
     * The answer arrives on the main thread.
     */
    public void getGameNotice(final int type, final GameNoticeListener listener) {
        // This answer comes at once on the caller's thread, not through the network callback.
        if (config == null) {
            listener.onFail(CODE_NOT_INIT, "game notice is not initialised");
            return;
        }
        Map<String, Object> callParams = new HashMap<>();
        callParams.put("notice_type", type);
        NoticeReport.report("allin_sdk_game_notice_call", callParams);
        KwaiHttp.ins().create(NoticeRequest.class)
                .getNoticeList(config.getHost(), config.getAppId(), config.getAppVersion(), getString("getServerId"), type)
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject answer) {
                        int result = answer.optInt("result", -1);
                        // A missing result reads as -1. Worked cases: result 1 with an array
                        // succeeds; result 1 without one fails with CODE_BAD_ANSWER; result 5
                        // fails with code 5.
                        JSONArray list = result == 1 ? answer.optJSONArray("data") : null;
                        if (list == null) {
                            fail(type, result == 1 ? CODE_BAD_ANSWER : result,
                                    answer.optString("error_msg", "no notice list"), listener);
                            return;
                        }
                        JSONArray notices = withUrls(list);
                        if (isCacheOn()) {
                            // The cached list already has the urls added, so a cached answer looks
                            // the same as a fresh one.
                            MMKVUtils.saveString(CACHE_FILE, CACHE_KEY_PREFIX + type, notices.toString());
                        }
                        report(type, 1, "", notices.length(), false);
                        listener.onSuccess(notices);
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        fail(type, e.getErrorCode(), e.getMessage(), listener);
                    }
                });
    }

    /**
     * A cached answer is reported with result 1 and from_cache true, but keeps the failure's
     * message in error_msg. An empty or unreadable cache falls through to reporting and answering
     * the real failure.
     */
    private void fail(int type, int code, String msg, GameNoticeListener listener) {
        if (isCacheOn()) {
            String cached = MMKVUtils.getString(CACHE_FILE, CACHE_KEY_PREFIX + type, "");
            if (!TextUtils.isEmpty(cached)) {
                try {
                    JSONArray notices = new JSONArray(cached);
                    Flog.w(TAG, "notice query failed (" + code + " " + msg + "), answering the cached list");
                    report(type, 1, msg, notices.length(), true);
                    listener.onSuccess(notices);
                    return;
                } catch (JSONException e) {
                    Flog.e(TAG, "cached notice list unreadable: " + e.getMessage());
                }
            }
        }
        report(type, code, msg, 0, false);
        listener.onFail(code, msg);
    }

    /**
     * Copies the notices, adding each one's web page address.
     */
    private JSONArray withUrls(JSONArray list) {
        String pageUrl = getPageUrl();
        JSONArray notices = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject notice = list.optJSONObject(i);
            // Entries that are not objects are dropped, so the result can be shorter than the
            // answer.
            if (notice == null) {
                continue;
            }
            try {
                // The notice is copied through its JSON text, so the answer's own objects are left
                // unchanged.
                JSONObject copy = new JSONObject(notice.toString());
                // A url the server already set is kept, and with no page address configured the
                // notices get no url. Otherwise the page gets app_id and notice_id as query
                // parameters; notice_id is empty when the notice lacks noticeId.
                if (!TextUtils.isEmpty(pageUrl) && !copy.has("url")) {
                    copy.put("url", Uri.parse(pageUrl).buildUpon()
                            .appendQueryParameter("app_id", config.getAppId())
                            .appendQueryParameter("notice_id", copy.optString("noticeId"))
                            .build().toString());
                }
                notices.put(copy);
            } catch (JSONException e) {
                Flog.e(TAG, "notice " + i + ": " + e.getMessage());
            }
        }
        return notices;
    }

    /**
     * The orientation-specific page when the options give one, else the notice page.
     */
    private String getPageUrl() {
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        // With no main activity the screen counts as portrait, so the vertical page is used.
        boolean landscape = activity != null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        String url = getString(landscape ? "getGameNoticeHorizontalScreenUrl" : "getGameNoticeVerticalScreenUrl");
        return TextUtils.isEmpty(url) ? getString("getNoticeWebUrl") : url;
    }

    private boolean isCacheOn() {
        Object value = config.getIDynamicParameterListener() == null ? null
                : config.getIDynamicParameterListener().getParams("getGameNoticeCacheSwitch");
        // Accepts a Boolean or text such as "true" or "TRUE". A missing value gives the text
        // "null", which reads as off.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    private String getString(String key) {
        Object value = config.getIDynamicParameterListener() == null ? null
                : config.getIDynamicParameterListener().getParams(key);
        // A missing value gives "", which callers treat as not set.
        return value == null ? "" : String.valueOf(value);
    }

    private static void report(int type, int code, String msg, int count, boolean fromCache) {
        Map<String, Object> params = new HashMap<>();
        params.put("notice_type", type);
        params.put("result", code);
        params.put("error_msg", msg);
        params.put("count", count);
        params.put("from_cache", fromCache);
        NoticeReport.report("allin_sdk_game_notice_result", params);
    }
}
