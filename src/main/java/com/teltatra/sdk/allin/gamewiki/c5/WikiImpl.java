/*
 * Provides the "c5" game wiki plugin. init starts loading wiki resources for the app id from the
 * configured wiki host. openGameWiki builds the page URL for the current environment, adds the
 * caller's entrance parameters as a query string, tags the params with projectCode "c5", and opens
 * the wiki. When the wiki screen finishes, its results go back to the host through the "wiki"
 * wrapper callback.
 */
package com.teltatra.sdk.allin.gamewiki.c5;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.plugin.wiki.WikiManager;
import com.teltatra.sdk.allin.plugin.wiki.listener.WikiFinisiListener;
import com.teltatra.sdk.allin.wiki.WikiTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WikiImpl extends WikiTemplate {

    private static final String TAG = "WikiImpl";
    /**
     * Eagerly created single instance; the constructor is private, so getInstance is the only way
     * in.
     */
    private static final WikiImpl instance = new WikiImpl();

    public static WikiImpl getInstance() {
        return instance;
    }

    private WikiImpl() {
    }

    @Override
    public void onAppCreate(Context context) {
        super.onAppCreate(context);
    }

    @Override
    public void init() {
        super.init();
        // The base init runs first. Then the app id, wiki host and context are read from their
        // managers and passed to the wiki resource request.
        String appId = AllinDataManager.getInstance().getAppId();
        String wikiIp = AllinHostConstant.getINS().getHostWiki();
        Context context = AllinBaseManager.getInstance().getContext();
        WikiManager.getIns().requestWikiRes(context, wikiIp, appId);
    }

    @Override
    public void attachBaseContext(Application application, Context context, String moduleConfig) {

    }

    @Override
    public String getName() {
        return "wiki-c5";
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }

    public void openGameWiki(Map<String, Object> params) {
        String env = AllinHostConstant.getINS().getCurrentEnv();
        String url = AllinHostConstant.getINS().getH5Wiki();
        // The "online" environment uses a fixed base ending in "?". Every other environment
        // appends "/wiki?page=c5" to the configured H5 wiki host.
        if (env.equals("online")) {
            url = "https://gamewiki.example/wiki?";
        } else {
            url = url + "/wiki?page=c5";
        }
        if (params != null && !params.isEmpty()) {
            try {
                Map<String, Object> entranceParamMap =
                        (Map<String, Object>) params.get("entranceParam");
                if (entranceParamMap != null && !entranceParamMap.isEmpty()) {
                    // 将入口参数拼接到 URL
                    StringBuilder extra;
                    // The online URL already ends in "?", so parameters follow it directly. The
                    // other URL already carries page=c5, so it needs "&" before the first added
                    // parameter.
                    if (env.equals("online")) {
                        extra = new StringBuilder(url);
                    } else {
                        extra = new StringBuilder(url + "&");
                    }
                    for (Map.Entry<String, Object> e : entranceParamMap.entrySet()) {
                        try {
                            // Keys are appended as they are, and only values are URL-encoded as
                            // UTF-8, so a space becomes "+". An entry with a null value is
                            // skipped. A non-Map "entranceParam" throws; the outer catch logs it
                            // and url keeps no parameters.
                            if (e.getValue() == null) {
                                continue;
                            }
                            extra.append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue().toString(), "UTF-8")).append("&");
                        } catch (UnsupportedEncodingException ex) {
                            Flog.d(TAG, "URLEncoder.encode fail:" + ex.getMessage());
                        }
                    }
                    url = extra.substring(0, extra.length() - 1);
                }
            } catch (Exception e) {
                Flog.d(TAG, "openGameWiki (Map<String, Object>) e:" + e);
            }
        }

        // A null params is replaced so that projectCode can always be put. When the caller passes
        // a map, "c5" is written into that same map.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("projectCode", "c5");
        // When the wiki screen finishes, non-empty data is first sent as "dataTransfer". Then
        // "closeGameWiki" is always sent with an empty JSON object, so the close callback arrives
        // last.
        WikiManager.getIns().openWiki(url, params, new WikiFinisiListener() {
            @Override
            public void onActivityFinish(JSONObject data) {
                if (data.length() > 0) {
                    GameWikiCallback("dataTransfer", "game wiki dataTransfer", data);
                }
                GameWikiCallback("closeGameWiki", "game wiki closed", new JSONObject());
            }
        });
    }

    /**
     * Every wiki result goes to the wrapper manager under module "wiki" with code 1.
     */
    private void GameWikiCallback(String action, String msg, JSONObject data) {
        BaseWrapperManager.getInstance().wrapperCallback("wiki", action, 1, msg, data);
    }
}
