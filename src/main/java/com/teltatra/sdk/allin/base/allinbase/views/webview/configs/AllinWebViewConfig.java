/*
 * Holds the settings of a web view screen as an immutable snapshot. Builder starts from defaults,
 * each setter overwrites one value, and build() copies every value into a new config through the
 * private constructor, which is the only way to create one. The getters return the stored values
 * unchanged, except getTimeoutUrl, which fills in the SDK page when no timeout URL was given. The
 * builder replaces a null bridge list, cookie map or bridge-parameter map with an empty one, so
 * those getters never return null. Non-null collections are kept by reference, so a config and its
 * builder share them.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.configs;

import com.teltatra.sdk.allin.base.allinbase.views.webview.WebConstants;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AddAllinWebViewListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebActivityFinishListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebActivityOnActivityResultListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.InterceptBackPressedListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.InterceptBridgeFunNameListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.InterceptLoadingUrlListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.OnLoadUrlCompletedListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebChromeClientProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the deprecated AllinWebViewActivity and AllinWebFrameView, built with Builder and
 * handed over through AllinWebViewConfigHolder. Defaults: portrait, full size, fixed title bar with
 * back and close buttons, no floating bar, progress bar shown, timeout after 10 s.
 */
public class AllinWebViewConfig {
    /**
     * Every field is final and set only in the constructor, but the three collection fields still
     * point at the builder's objects, so their contents can change after build().
     */
    private final boolean activityLandscape;
    private final List<BaseBridge> bridgeList;
    private final String url;
    private final String titleStr;
    private final Object tag;
    /**
     * Callbacks and proxies among these fields may each be null; nothing in this class substitutes
     * a default for them.
     */
    private final AllinWebActivityFinishListener allinWebActivityFinishListener;
    private final AllinWebActivityOnActivityResultListener allinWebActivityOnActivityResultListener;
    private final AddAllinWebViewListener addAllinWebViewListener;
    private final int webViewWidth;
    private final int webViewHeight;
    private final int webViewRoundCorner;
    private final boolean fixedTitleBarEnabled;
    private final boolean hideFixedTitle;
    private final boolean fixedTitleCloseBtnEnabled;
    private final boolean fixedTitleBackBtnEnabled;
    private final boolean floatingTitleBarEnabled;
    private final boolean floatTitleCloseBtnEnabled;
    private final boolean hideFloatTitle;
    private final boolean floatTitleBackBtnEnabled;
    private final WebChromeClientProxy webChromeClientProxy;
    private final OnLoadUrlCompletedListener loadUrlCompletedListener;
    private final InterceptBridgeFunNameListener interceptBridgeFunNameListener;
    private final InterceptLoadingUrlListener interceptLoadingUrlListener;
    private final InterceptBackPressedListener interceptBackPressedListener;
    /**
     * The timeout values are independent: timeoutMillis and timeoutUrl are kept even when
     * timeoutEnable is false. timeoutUrl may be null here because the fallback is applied only in
     * getTimeoutUrl.
     */
    private final boolean timeoutEnable;
    private final long timeoutMillis;
    private final String timeoutUrl;
    private final boolean hideProgressBar;
    /**
     * Cookie name-to-value pairs; never null when built through Builder.
     */
    private final Map<String, String> cookieMap;
    /**
     * Outer key is a bridge name and the inner map holds that bridge's custom values; the outer
     * map is never null when built through Builder.
     */
    private final Map<String, Map<String, Object>> bridgeParameters;

    /**
     * Private, so a config exists only through Builder.build(). Each field is a plain assignment,
     * so the constructor does no validation and cannot fail.
     */
    private AllinWebViewConfig(Builder builder) {
        activityLandscape = builder.activityLandscape;
        // The list object itself is kept, so a bridge added later to the list given to
        // setBridgeList also appears in this config.
        bridgeList = builder.bridgeList;
        url = builder.url;
        titleStr = builder.titleStr;
        tag = builder.tag;
        allinWebActivityFinishListener = builder.allinWebActivityFinishListener;
        allinWebActivityOnActivityResultListener = builder.allinWebActivityOnActivityResultListener;
        addAllinWebViewListener = builder.addAllinWebViewListener;
        webViewWidth = builder.webViewWidth;
        webViewHeight = builder.webViewHeight;
        webViewRoundCorner = builder.webViewRoundCorner;
        fixedTitleBarEnabled = builder.fixedTitleBarEnabled;
        hideFixedTitle = builder.hideFixedTitle;
        fixedTitleCloseBtnEnabled = builder.fixedTitleCloseBtnEnabled;
        fixedTitleBackBtnEnabled = builder.fixedTitleBackBtnEnabled;
        floatingTitleBarEnabled = builder.floatingTitleBarEnabled;
        floatTitleCloseBtnEnabled = builder.floatTitleCloseBtnEnabled;
        hideFloatTitle = builder.hideFloatTitle;
        floatTitleBackBtnEnabled = builder.floatTitleBackBtnEnabled;
        webChromeClientProxy = builder.webChromeClientProxy;
        loadUrlCompletedListener = builder.loadUrlCompletedListener;
        interceptBridgeFunNameListener = builder.interceptBridgeFunNameListener;
        interceptLoadingUrlListener = builder.interceptLoadingUrlListener;
        interceptBackPressedListener = builder.interceptBackPressedListener;
        timeoutEnable = builder.timeoutEnable;
        timeoutMillis = builder.timeoutMillis;
        timeoutUrl = builder.timeoutUrl;
        hideProgressBar = builder.hideProgressBar;
        cookieMap = builder.cookieMap;
        bridgeParameters = builder.bridgeParameters;
    }

    public boolean getActivityLandscape() {
        return activityLandscape;
    }

    /**
     * Returns the stored list, not a copy. Adding or removing bridges here changes this config and
     * any other config built from the same builder state.
     */
    public List<BaseBridge> getBridgeList() {
        return bridgeList;
    }

    public String getUrl() {
        return url;
    }

    public String getTitleStr() {
        return titleStr;
    }

    /**
     * Null when setTag was never called.
     */
    public Object getTag() {
        return tag;
    }

    public AllinWebActivityFinishListener getAllinWebActivityFinishListener() {
        return allinWebActivityFinishListener;
    }

    public AllinWebActivityOnActivityResultListener getAllinWebActivityOnActivityResultListener() {
        return allinWebActivityOnActivityResultListener;
    }

    public AddAllinWebViewListener getAddAllinWebViewListener() {
        return addAllinWebViewListener;
    }

    /**
     * Returned exactly as set, in pixels; the builder default is 0.
     */
    public int getWebViewWidth() {
        return webViewWidth;
    }

    public int getWebViewHeight() {
        return webViewHeight;
    }

    public int getWebViewRoundCorner() {
        return webViewRoundCorner;
    }

    /**
     * True by default from the builder; the other fixed-bar flags are stored and read
     * independently of it.
     */
    public boolean isFixedTitleBarEnabled() {
        return fixedTitleBarEnabled;
    }

    public boolean isHideFixedTitle() {
        return hideFixedTitle;
    }

    public boolean isFixedTitleCloseBtnEnabled() {
        return fixedTitleCloseBtnEnabled;
    }

    public boolean isFixedLTitleBackBtnEnabled() {
        return fixedTitleBackBtnEnabled;
    }

    public boolean isFloatingTitleBarEnabled() {
        return floatingTitleBarEnabled;
    }

    public boolean isFloatTitleCloseBtnEnabled() {
        return floatTitleCloseBtnEnabled;
    }

    public boolean isHideFloatTitle() {
        return hideFloatTitle;
    }

    public boolean isFloatTitleBackBtnEnabled() {
        return floatTitleBackBtnEnabled;
    }

    public WebChromeClientProxy getWebChromeClientProxy() {
        return webChromeClientProxy;
    }

    public OnLoadUrlCompletedListener getLoadUrlCompletedListener() {
        return loadUrlCompletedListener;
    }

    public InterceptBridgeFunNameListener getInterceptBridgeFunNameListener() {
        return interceptBridgeFunNameListener;
    }

    public InterceptLoadingUrlListener getInterceptLoadingUrlListener() {
        return interceptLoadingUrlListener;
    }

    public InterceptBackPressedListener getInterceptBackPressedListener() {
        return interceptBackPressedListener;
    }

    public boolean isTimeoutEnable() {
        return timeoutEnable;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * The SDK's asset timeout page when none was set.
     */
    public String getTimeoutUrl() {
        // Only null triggers the fallback. Example: setTimeoutUrl(null) gives
        // WebConstants.URI_TIME_OUT_PAGE, while setTimeoutUrl("") returns "" as is.
        return timeoutUrl != null ? timeoutUrl : WebConstants.URI_TIME_OUT_PAGE;
    }

    public boolean isHideProgressBar() {
        return hideProgressBar;
    }

    /**
     * Returns the live map, never null; changes made through it show in every config that shares
     * it.
     */
    public Map<String, String> getCookieMap() {
        return cookieMap;
    }

    /**
     * Returns the live map, never null; a bridge name without an entry gives null from get().
     */
    public Map<String, Map<String, Object>> getBridgeParameters() {
        return bridgeParameters;
    }

    /**
     * Each setter returns this; build() may be called more than once.
     */
    public static class Builder {
        /**
         * False by default, so an untouched builder gives portrait.
         */
        private boolean activityLandscape;
        /**
         * Starts empty rather than null, so a builder that never calls setBridgeList still yields
         * a usable list.
         */
        private List<BaseBridge> bridgeList = new ArrayList<>();
        private String url;
        private String titleStr;
        private Object tag;
        private AllinWebActivityFinishListener allinWebActivityFinishListener;
        private AllinWebActivityOnActivityResultListener allinWebActivityOnActivityResultListener;
        private AddAllinWebViewListener addAllinWebViewListener;
        /**
         * Width, height and round corner are left at Java's int default of 0, which their setters
         * define as full size and square corners.
         */
        private int webViewWidth;
        private int webViewHeight;
        private int webViewRoundCorner;
        private boolean fixedTitleBarEnabled = true;
        private boolean hideFixedTitle;
        private boolean fixedTitleCloseBtnEnabled = true;
        private boolean fixedTitleBackBtnEnabled = true;
        private boolean floatingTitleBarEnabled;
        /**
         * The floating-bar button flags default to true while the bar itself defaults to off, so
         * setFloatingTitleBarEnabled(true) alone enables the bar with both button flags already
         * set.
         */
        private boolean floatTitleCloseBtnEnabled = true;
        private boolean hideFloatTitle;
        private boolean floatTitleBackBtnEnabled = true;
        private WebChromeClientProxy webChromeClientProxy;
        private OnLoadUrlCompletedListener loadUrlCompletedListener;
        private InterceptBridgeFunNameListener interceptBridgeFunNameListener;
        private InterceptLoadingUrlListener interceptLoadingUrlListener;
        private InterceptBackPressedListener interceptBackPressedListener;
        /**
         * Timeout is on by default; the delay comes from WebConstants.DEFAULT_TIMEOUT_MILLIS.
         */
        private boolean timeoutEnable = true;
        private long timeoutMillis = WebConstants.DEFAULT_TIMEOUT_MILLIS;
        /**
         * Null by default, which getTimeoutUrl turns into the SDK page.
         */
        private String timeoutUrl;
        private boolean hideProgressBar;
        /**
         * Both maps start empty, so their getters return non-null maps even if their setters are
         * never called.
         */
        private Map<String, String> cookieMap = new HashMap<>();
        private Map<String, Map<String, Object>> bridgeParameters = new HashMap<>();

        /**
         * Sensor landscape when true, portrait otherwise (AllinWebViewActivity only).
         */
        public Builder setActivityLandscape(boolean activityLandscape) {
            this.activityLandscape = activityLandscape;
            return this;
        }

        /**
         * Bridges registered besides the default ones.
         */
        public Builder setBridgeList(List<BaseBridge> bridgeList) {
            // Null becomes a fresh empty list. A non-null list is stored as given, not copied, so
            // later edits to it by the caller reach the built config.
            this.bridgeList = bridgeList == null ? new ArrayList<>() : bridgeList;
            return this;
        }

        /**
         * Stored without any check; null or an empty string is accepted.
         */
        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * A fixed title; when empty the page's own title is shown.
         */
        public Builder setTitleStr(String titleStr) {
            // Null and empty are both stored as given.
            this.titleStr = titleStr;
            return this;
        }

        /**
         * The AllinWebView is registered in AllinWebViewManager under this tag.
         */
        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Listeners and proxies are stored as given, and passing null clears one set earlier.
         */
        public Builder setAllinWebActivityFinishListener(AllinWebActivityFinishListener allinWebActivityFinishListener) {
            this.allinWebActivityFinishListener = allinWebActivityFinishListener;
            return this;
        }

        public Builder setAllinWebActivityOnActivityResultListener(AllinWebActivityOnActivityResultListener allinWebActivityOnActivityResultListener) {
            this.allinWebActivityOnActivityResultListener = allinWebActivityOnActivityResultListener;
            return this;
        }

        public Builder setAddAllinWebViewListener(AddAllinWebViewListener addAllinWebViewListener) {
            this.addAllinWebViewListener = addAllinWebViewListener;
            return this;
        }

        /**
         * Pixels; 0 or less fills the screen.
         */
        public Builder setWebViewWidth(int webViewWidth) {
            // Zero and negative values are stored as given, not clamped.
            this.webViewWidth = webViewWidth;
            return this;
        }

        /**
         * Pixels; 0 or less fills the screen.
         */
        public Builder setWebViewHeight(int webViewHeight) {
            this.webViewHeight = webViewHeight;
            return this;
        }

        /**
         * Corner radius in pixels; 0 or less keeps square corners.
         */
        public Builder setWebViewRoundCorner(int webViewRoundCorner) {
            this.webViewRoundCorner = webViewRoundCorner;
            return this;
        }

        /**
         * The title bar above the page.
         */
        public Builder setFixedTitleBarEnabled(boolean fixedTitleBarEnabled) {
            this.fixedTitleBarEnabled = fixedTitleBarEnabled;
            return this;
        }

        /**
         * Independent of setFixedTitleBarEnabled; each flag is stored on its own.
         */
        public Builder setHideFixedTitle(boolean hideFixedTitle) {
            this.hideFixedTitle = hideFixedTitle;
            return this;
        }

        public Builder setFixedTitleCloseBtnEnabled(boolean fixedTitleCloseBtnEnabled) {
            this.fixedTitleCloseBtnEnabled = fixedTitleCloseBtnEnabled;
            return this;
        }

        public Builder setFixedTitleBackBtnEnabled(boolean fixedTitleBackBtnEnabled) {
            this.fixedTitleBackBtnEnabled = fixedTitleBackBtnEnabled;
            return this;
        }

        /**
         * The title bar laid over the page; when enabled it gets the title text.
         */
        public Builder setFloatingTitleBarEnabled(boolean floatingTitleBarEnabled) {
            this.floatingTitleBarEnabled = floatingTitleBarEnabled;
            return this;
        }

        public Builder setFloatTitleCloseBtnEnabled(boolean floatTitleCloseBtnEnabled) {
            this.floatTitleCloseBtnEnabled = floatTitleCloseBtnEnabled;
            return this;
        }

        public Builder setHideFloatTitle(boolean hideFloatTitle) {
            this.hideFloatTitle = hideFloatTitle;
            return this;
        }

        public Builder setFloatTitleBackBtnEnabled(boolean floatTitleBackBtnEnabled) {
            this.floatTitleBackBtnEnabled = floatTitleBackBtnEnabled;
            return this;
        }

        public Builder setWebChromeClientProxy(WebChromeClientProxy webChromeClientProxy) {
            this.webChromeClientProxy = webChromeClientProxy;
            return this;
        }

        public Builder setLoadUrlCompletedListener(OnLoadUrlCompletedListener loadUrlCompletedListener) {
            this.loadUrlCompletedListener = loadUrlCompletedListener;
            return this;
        }

        public Builder setInterceptBridgeFunNameListener(InterceptBridgeFunNameListener interceptBridgeFunNameListener) {
            this.interceptBridgeFunNameListener = interceptBridgeFunNameListener;
            return this;
        }

        public Builder setInterceptLoadingUrlListener(InterceptLoadingUrlListener interceptLoadingUrlListener) {
            this.interceptLoadingUrlListener = interceptLoadingUrlListener;
            return this;
        }

        /**
         * Gets the first say on the title bar back button.
         */
        public Builder setInterceptBackPressedListener(InterceptBackPressedListener interceptBackPressedListener) {
            this.interceptBackPressedListener = interceptBackPressedListener;
            return this;
        }

        public Builder setTimeoutEnable(boolean timeoutEnable) {
            this.timeoutEnable = timeoutEnable;
            return this;
        }

        /**
         * Any long is stored, including 0 or a negative number; the builder does no range check.
         */
        public Builder setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * Page shown on timeout; null uses the SDK's asset page.
         */
        public Builder setTimeoutUrl(String timeoutUrl) {
            // Passing null after a URL was set restores the fallback, because the value is
            // overwritten, not merged.
            this.timeoutUrl = timeoutUrl;
            return this;
        }

        public Builder setHideProgressBar(boolean hideProgressBar) {
            this.hideProgressBar = hideProgressBar;
            return this;
        }

        /**
         * Cookies set on the page's host besides the SDK's own.
         */
        public Builder setCookieMap(Map<String, String> cookieMap) {
            // Replaces the whole map instead of merging into it: after setCookieMap(a) and then
            // setCookieMap(b), only b's cookies remain, and null leaves an empty map. The given
            // map is kept by reference.
            this.cookieMap = cookieMap == null ? new HashMap<>() : cookieMap;
            return this;
        }

        /**
         * Custom parameters per bridge name, e.g. extra values for getBaseInfo.
         */
        public Builder setBridgeParameters(Map<String, Map<String, Object>> bridgeParameters) {
            // Follows the same replace-not-merge rule as setCookieMap: a second call discards the
            // first map, and null resets to an empty one.
            this.bridgeParameters = bridgeParameters == null ? new HashMap<>() : bridgeParameters;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values. Calling build(), then a
         * setter, then build() again gives two configs that differ only in that value. Both still
         * share any list or map the setter did not replace.
         */
        public AllinWebViewConfig build() {
            return new AllinWebViewConfig(this);
        }
    }
}
