/*
 * Keeps a table from scheme to app, set by the game, and uses it to open other apps from links.
 * initSchemeList checks the whole table and swaps it in only when every entry passes, then
 * registers a bridge observer that sends bridge calls with a listed scheme to jump. jump looks up
 * the scheme and, on the UI thread, takes the last resumed activity or the application context. It
 * then starts the link itself when some activity can handle it, or the app's download url
 * otherwise. The lifecycle callbacks keep mResumedActivity current for that choice.
 */
package com.teltatra.sdk.allin.internaltools.scheme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.BridgeObserver;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.internaltools.Constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jumps from the SDK's web pages to other apps by scheme (kwai://…, weixin://…). The game names,
 * per app, its schemes and where its APK can be downloaded: {appKey: {scheme: apkDownloadUrl}}.
 * The SDK's web views do not load non-web links themselves; for a listed scheme this delegate
 * opens the app when one is installed and otherwise opens the APK's download link, from the
 * activity on top (it follows the activities for that). Answers "initSchemeList": 1 with {count},
 * 20045 when the list is missing or malformed.
 */
public class SchemeDelegate extends ActivityLifeCycleListenerImpl {

    private static final String TAG = "SchemeDelegate";

    /**
     * scheme (lowercase) → the app's key and the APK download url.
     */
    private final Map<String, String[]> mSchemes = new ConcurrentHashMap<>();

    /**
     * The activity last resumed and not yet destroyed, written by the lifecycle callbacks and read
     * on the UI thread in jump. A paused activity stays here until it is destroyed.
     */
    private Activity mResumedActivity;

    private final BridgeObserver mBridgeObserver = new BridgeObserver() {
        @Override
        public void onJsBridgeCalled(String scheme, String funName) {
            if (scheme != null && mSchemes.containsKey(scheme.toLowerCase())) {
                jump(scheme + "://" + (funName == null ? "" : funName));
            }
        }
    };

    public SchemeDelegate() {
        // The instance registers itself when constructed and follows activities from then on. If
        // it is created after the top activity resumed, it sees no activity until the next resume
        // and uses the application context.
        ActivityLifeCycleManager.ins().addActivityLifeCycleListener(this);
    }

    /**
     * @param params {appKey: {scheme: apkDownloadUrl}}; the values may be maps or JSON objects
     */
    public void initSchemeList(Map<String, Object> params) {
        // A missing or empty table is an error, and the previous table stays in use.
        if (params == null || params.isEmpty()) {
            callback(Constants.CODE_INIT_SCHEME_LIST_FAILURE, "scheme list is empty", null);
            return;
        }
        // Entries go into a scratch map first. Any bad entry returns before mSchemes is touched,
        // so the update is all or nothing.
        Map<String, String[]> parsed = new HashMap<>();
        for (Map.Entry<String, Object> app : params.entrySet()) {
            Map<String, Object> schemes = asMap(app.getValue());
            if (TextUtils.isEmpty(app.getKey()) || schemes == null || schemes.isEmpty()) {
                callback(Constants.CODE_INIT_SCHEME_LIST_FAILURE, "bad scheme list for app " + app.getKey(), null);
                return;
            }
            for (Map.Entry<String, Object> entry : schemes.entrySet()) {
                String scheme = schemeOf(entry.getKey());
                String url = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
                if (TextUtils.isEmpty(scheme) || !(url.startsWith("http://") || url.startsWith("https://"))) {
                    callback(Constants.CODE_INIT_SCHEME_LIST_FAILURE,
                            "bad scheme " + entry.getKey() + " or download url " + url + " for app " + app.getKey(), null);
                    return;
                }
                // Schemes are stored lowercased. A scheme listed under two apps keeps whichever
                // app the params map yields last.
                parsed.put(scheme, new String[]{app.getKey(), url});
            }
        }
        // The whole table is replaced, so schemes missing from the new list are no longer handled.
        mSchemes.clear();
        mSchemes.putAll(parsed);
        // The observer is registered only once a valid list exists, so before that no bridge call
        // reaches jump.
        AllinWebViewManager.getInstance().registerBridgeObserver(mBridgeObserver);
        Flog.d(TAG, "initSchemeList: " + mSchemes.keySet());
        JSONObject data = new JSONObject();
        try {
            // count is the number of distinct schemes, not the number of apps.
            data.put("count", mSchemes.size());
        } catch (JSONException ignored) {
        }
        callback(1, "success", data);
    }

    /**
     * Opens the url's app, or its APK download link when it is not installed. False when the
     * url's scheme is not in the list.
     */
    public boolean jump(final String url) {
        // Only the scheme decides the lookup; the rest of the url goes into the intent unchanged.
        String scheme = schemeOf(url);
        final String[] app = scheme == null ? null : mSchemes.get(scheme);
        if (app == null) {
            return false;
        }
        // The method returns true as soon as the scheme is known. Choosing the context and
        // starting the activity happen later, on the UI thread.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Prefers the live top activity and falls back to the application context when it
                // is gone or invalid.
                Context context = NoneUtil.isValidActivity(mResumedActivity) ? mResumedActivity
                        : AllinBaseManager.getInstance().getContext();
                if (context == null) {
                    Flog.e(TAG, "no context to open " + url);
                    return;
                }
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The app counts as installed when some activity resolves the link. Otherwise the
                // APK download url from the table is opened instead.
                boolean installed = isHandled(context, open);
                Intent intent = installed ? open : new Intent(Intent.ACTION_VIEW, Uri.parse(app[1]));
                Flog.d(TAG, (installed ? "open " + url : app[0] + " not installed, download from " + app[1]));
                if (!(context instanceof Activity)) {
                    // Starting an activity from a context that is not an activity needs
                    // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // Neither target could be started; this is only logged, since the caller
                    // already got true.
                    Flog.e(TAG, "cannot open " + intent.getData() + ": " + e.getMessage());
                }
            }
        });
        return true;
    }

    /**
     * Returns a snapshot from scheme to download url, without the app keys. Later changes to the
     * table do not show in it.
     */
    public Map<String, String> getSchemeDownloadUrls() {
        Map<String, String> urls = new HashMap<>();
        for (Map.Entry<String, String[]> entry : mSchemes.entrySet()) {
            urls.put(entry.getKey(), entry.getValue()[1]);
        }
        return Collections.unmodifiableMap(urls);
    }

    @Override
    public void onResume(Activity activity) {
        mResumedActivity = activity;
    }

    @Override
    public void onDestroy(Activity activity) {
        // Clears only when the destroyed activity is the one held, so a newer resumed activity is
        // kept.
        if (mResumedActivity == activity) {
            mResumedActivity = null;
        }
    }

    private static boolean isHandled(Context context, Intent intent) {
        try {
            // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents, the same
            // ones startActivity can reach. A lookup error counts as not installed.
            return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * "kwai", "kwai://", "kwai://x" → "kwai".
     */
    private static String schemeOf(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        int colon = text.indexOf(':');
        String scheme = (colon < 0 ? text : text.substring(0, colon)).trim().toLowerCase();
        // The result must be a letter followed by letters, digits, "+", "." or "-"; "1app" or "my
        // app" gives null.
        return scheme.matches("[a-z][a-z0-9+.-]*") ? scheme : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        // A Map is used as it is, and a JSONObject is copied into a new map with its raw values.
        // Anything else gives null, which initSchemeList reports as a bad list.
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
            return map;
        }
        return null;
    }

    private static void callback(int code, String msg, JSONObject data) {
        // Every result of initSchemeList, success or failure, goes out under the same function
        // name.
        BaseWrapperManager.getInstance().wrapperCallback("commonComp", Constants.FUNC_INIT_SCHEME_LIST, code, msg, data);
    }
}
