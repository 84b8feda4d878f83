/*
 * Holds the query keys, timeout default and timeout page path used by the web view code, and
 * builds URLs with extra query parameters. URI_TIME_OUT_PAGE is computed once, when the class is
 * first loaded, from whatever main activity the lifecycle manager holds at that moment. Both URL
 * builders pick '?' or '&' by checking whether the URL already contains '?'.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ThemeUtil;

import java.net.URLEncoder;

public class WebConstants {
    private static final String TAG = "WebConstants";
    // 拼接参数key
    public static final String KEY_LANGUAGE = "allin_sdk_language";
    // 拼接参数key
    public static final String KEY_THEME = "allin_sdk_theme";
    // 默认超时时间
    public static final long DEFAULT_TIMEOUT_MILLIS = 10000;
    // Url 请求超时跳转的页面
    public static String URI_TIME_OUT_PAGE = WebConstants.getTimeOutPageInAssets();
    // 默认的横竖屏
    public static final int DEFAULT_ORIENTATION = 3;

    /**
     * Opening and closing the asset only tests that it exists; a missing main activity or any
     * failure while opening falls back to the page under web/.
     */
    private static String getTimeOutPageInAssets() {
        Flog.d(TAG ,"WebViewConfig getTimeOutPageInAssets:");
        Context context = ActivityLifeCycleManager.ins().getMainActivity();
        if (context == null) {
            Flog.d(TAG ,"WebViewConfig getTimeOutPageInAssets Context is null,return default page_timeout.xml");
            return "file:///android_asset/web/page_timeout.html";
        }
        try {
            context.getAssets().open("game_page_timeout.html").close();
            return "file:///android_asset/game_page_timeout.html";
        }catch (Throwable e) {
            Flog.d(TAG ,"WebViewConfig getTimeOutPageInAssets:" + e.getMessage());
            return "file:///android_asset/web/page_timeout.html";
        }
    }

    /**
     * 获取一个拼接好了语言的urL
     */
    public static String urlWithQueryParams(String url) {
        if (TextUtils.isEmpty(url)){
            return "";
        }
        StringBuilder builder = new StringBuilder(url);
        if (url.contains("?")){
            builder.append("&");
        }else{
            builder.append("?");
        }
        // 拼接一个语言进去
        String language = LanguageUtil.getAppLanguage();
        if (!TextUtils.isEmpty(language)){
            builder.append(WebConstants.KEY_LANGUAGE).append("=").append(language);
        }
        // 拼接一个当前主题进去
        String theme = ThemeUtil.getAllinTheme();
        if (!TextUtils.isEmpty(theme)){
            builder.append("&").append(WebConstants.KEY_THEME).append("=").append(theme);
        }
        return builder.toString();
    }

    public static String urlWithQueryParams(String url, String key ,String value){
        if (TextUtils.isEmpty(url)){
            return "";
        }
        StringBuilder builder = new StringBuilder(url);
        // An empty key or value returns the URL unchanged, with no separator added.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)){
            return builder.toString();
        }
        if (url.contains("?")){
            builder.append("&");
        }else{
            builder.append("?");
        }
        // Only the value is URL-encoded: url "p?a=1", key "k", value "a b" gives "p?a=1&k=a+b".
        builder.append(key).append("=").append(encode(value));

        return builder.toString();
    }

    private static String encode(String input) {
        try {
            // If encoding fails the value becomes empty, leaving the pair as "key=".
            return URLEncoder.encode(input, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }




    public static class Scheme{
        public static final String JS_BRIDGE = "jsbridge";
        public static final String JS_TO_GAME = "jstogame";
    }
}
