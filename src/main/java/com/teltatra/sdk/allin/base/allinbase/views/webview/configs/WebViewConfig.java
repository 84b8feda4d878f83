package com.teltatra.sdk.allin.base.allinbase.views.webview.configs;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.teltatra.sdk.allin.base.allinbase.notch.strategy.NotchStrategy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.WebConstants;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.ContainerType;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.ContainerObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of a styled web view and of the container it opens in. Setters return this so calls
 * chain. Defaults: activity container, orientation left as it is (3), full screen, no background
 * colour (-1), square corners, progress bar shown, 10 s timeout.
 */
public class WebViewConfig {
    /**
     * Shared default for a styled web view built without a config; do not change it.
     */
    public static final WebViewConfig EMPTY = new WebViewConfig();

    private String mTag;
    private String mUrl;
    private String mTitle;
    private ContainerType mContainerType = ContainerType.ACTIVITY;
    private WebViewLayoutParams mWebViewLayoutParams = new WebViewLayoutParams();
    private int mScreenOrientation = WebConstants.DEFAULT_ORIENTATION;
    private NotchStrategy mNotchStrategy;
    private boolean mProgressBarVisible = true;
    private ContainerObserver mContainerObserver;
    private int mBackgroundColor = -1;
    private int mWebViewRoundCorner = 0;
    private boolean mTimeoutEnable = true;
    private long mTimeoutMillis = WebConstants.DEFAULT_TIMEOUT_MILLIS;
    private final Map<String, String> mCookieMap = new HashMap<>();

    public String getTag() {
        return mTag;
    }

    /**
     * The AllinWebView is registered in AllinWebViewManager under this tag.
     */
    public WebViewConfig setTag(String tag) {
        mTag = tag;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Kept for the owner of the web view; the web view does not load it by itself.
     */
    public WebViewConfig setUrl(String url) {
        mUrl = url;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * A fixed title; when empty, a title bar shows the page's own title.
     */
    public WebViewConfig setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ContainerType getContainerType() {
        return mContainerType;
    }

    public WebViewConfig setContainerType(ContainerType containerType) {
        mContainerType = containerType == null ? ContainerType.ACTIVITY : containerType;
        return this;
    }

    public WebViewLayoutParams getWebViewLayoutParams() {
        return mWebViewLayoutParams;
    }

    public WebViewConfig setWebViewLayoutParams(WebViewLayoutParams webViewLayoutParams) {
        mWebViewLayoutParams = webViewLayoutParams == null ? new WebViewLayoutParams() : webViewLayoutParams;
        return this;
    }

    public int getScreenOrientation() {
        return mScreenOrientation;
    }

    /**
     * An ActivityInfo screen orientation for the container; 3 (the default) leaves it as it is.
     */
    public WebViewConfig setScreenOrientation(int screenOrientation) {
        mScreenOrientation = screenOrientation;
        return this;
    }

    public NotchStrategy getNotchStrategy() {
        return mNotchStrategy;
    }

    public WebViewConfig setNotchStrategy(NotchStrategy notchStrategy) {
        mNotchStrategy = notchStrategy;
        return this;
    }

    public boolean isProgressBarVisible() {
        return mProgressBarVisible;
    }

    public WebViewConfig setProgressBarVisible(boolean progressBarVisible) {
        mProgressBarVisible = progressBarVisible;
        return this;
    }

    public ContainerObserver getContainerObserver() {
        return mContainerObserver;
    }

    public WebViewConfig setContainerObserver(ContainerObserver containerObserver) {
        mContainerObserver = containerObserver;
        return this;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Colour behind the web view in its container; -1 (the default) paints none.
     */
    public WebViewConfig setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    public int getWebViewRoundCorner() {
        return mWebViewRoundCorner;
    }

    /**
     * Corner radius in pixels; 0 or less keeps square corners.
     */
    public WebViewConfig setWebViewRoundCorner(int webViewRoundCorner) {
        mWebViewRoundCorner = webViewRoundCorner;
        return this;
    }

    public boolean isTimeoutEnable() {
        return mTimeoutEnable;
    }

    public WebViewConfig setTimeoutEnable(boolean timeoutEnable) {
        mTimeoutEnable = timeoutEnable;
        return this;
    }

    public long getTimeoutMillis() {
        return mTimeoutMillis;
    }

    public WebViewConfig setTimeoutMillis(long timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
        return this;
    }

    public Map<String, String> getCookieMap() {
        return mCookieMap;
    }

    /**
     * Cookies set on the page's host besides the SDK's own; later calls add to earlier ones.
     */
    public WebViewConfig setCookieMap(Map<String, String> cookieMap) {
        if (cookieMap != null) {
            mCookieMap.putAll(cookieMap);
        }
        return this;
    }

    /**
     * Width for the given Configuration orientation; 0 means fill the container (no width
     * percent, or 100 or more).
     */
    public int getWidthPixels(int orientation) {
        return percentOf(mWebViewLayoutParams.getWidthPercent(), screenSize(orientation)[0]);
    }

    /**
     * Height for the given Configuration orientation; 0 means fill the container.
     */
    public int getHeightPixels(int orientation) {
        return percentOf(mWebViewLayoutParams.getHeightPercent(), screenSize(orientation)[1]);
    }

    /**
     * Top margin on the current screen; negative when no margin was set.
     */
    public int getMarginTopPixels() {
        int percent = mWebViewLayoutParams.getMarginTopPercent();
        if (percent < 0) {
            return -1;
        }
        return screenSize(Configuration.ORIENTATION_UNDEFINED)[1] * percent / 100;
    }

    /**
     * Left margin on the current screen; negative when no margin was set.
     */
    public int getMarginLeftPixels() {
        int percent = mWebViewLayoutParams.getMarginLeftPercent();
        if (percent < 0) {
            return -1;
        }
        return screenSize(Configuration.ORIENTATION_UNDEFINED)[0] * percent / 100;
    }

    /**
     * True when the web view fills the screen both ways.
     */
    public boolean isFullScreen() {
        return fills(mWebViewLayoutParams.getWidthPercent()) && fills(mWebViewLayoutParams.getHeightPercent());
    }

    private static boolean fills(int percent) {
        return percent <= 0 || percent >= 100;
    }

    private static int percentOf(int percent, int size) {
        if (fills(percent)) {
            return 0;
        }
        return size * percent / 100;
    }

    /**
     * {width, height} of the screen held in the given orientation; undefined gives the current
     * one.
     */
    private static int[] screenSize(int orientation) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return new int[]{longSide, shortSide};
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return new int[]{shortSide, longSide};
        }
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    @Override
    public String toString() {
        return "WebViewConfig{tag=" + mTag + ", url=" + mUrl + ", title=" + mTitle
                + ", containerType=" + mContainerType + ", layout=" + mWebViewLayoutParams
                + ", screenOrientation=" + mScreenOrientation + ", notchStrategy=" + mNotchStrategy
                + ", progressBarVisible=" + mProgressBarVisible + ", backgroundColor=" + mBackgroundColor
                + ", roundCorner=" + mWebViewRoundCorner + ", timeout=" + mTimeoutEnable + "/" + mTimeoutMillis + "}";
    }
}
