/*
 * Answers the web page's screenSafeArea call with the screen's safe-area insets as JSON.
 * executeIFrameJS resolves an activity, asks getSafeArea for the insets of its decor view, and
 * passes the result to the JavaScript function named by the callback query parameter. On Android 9
 * and later the insets come from the display cutout. A second getSafeArea overload instead derives
 * them from status and navigation bar heights, using getRotationType to decide which edge each bar
 * occupies.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ScreenUtils;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

import org.json.JSONObject;

/**
 * jsbridge桥接类:
 * 获取手机屏幕截面相关数据
 * Android 9（含Android9）及以上带刘海屏的设备按照sdk流海屏相关api来处理
 */
public class ScreenSafeAreaBridge extends BaseBridge {
    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        if (allinWebView == null || uri == null) {
            Flog.d(getBridgeName(), "allinWebView or uri is null");
            return;
        }
        // The web view's own context is preferred; otherwise it falls back to the main activity
        // recorded by ActivityLifeCycleManager.
        Activity activity = null;
        Context wbContext = allinWebView.getContext();
        if (wbContext instanceof Activity){
            activity = (Activity) wbContext;
        }else{
            activity = ActivityLifeCycleManager.ins().getMainActivity();
        }
        if (!NoneUtil.isValidActivity(activity)) {
            Flog.d(getBridgeName(), "activity is null");
            return;
        }
        // An exception raised before the callback runs is only logged, and the page gets no
        // answer.
        try {
            JSONObject data = getSafeArea(activity.getWindow().getDecorView());
            Flog.d(getBridgeName(),"getSafeArea data:"+data);
            evaluateJavascript(allinWebView, uri.getQueryParameter("callback"), data, null);
        } catch (Exception e) {
            Flog.e(getBridgeName(),"getSafeArea exception:"+e.getMessage());
        }
    }

    /**
     * The result is an object with the single key safeAreaInsets. Below Android 9, or when the
     * decor view has no root insets (not attached), that value stays an empty object rather than
     * zeros.
     */
    private JSONObject getSafeArea(View decorView) {
        JSONObject data = new JSONObject();
        JSONObject top = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                top = getSafeAreaFromCutout(windowInsets.getDisplayCutout());
            }
        }
        try {
            data.put("safeAreaInsets", top);
        } catch (Exception e) {
            Flog.e(getBridgeName(), "getSafeArea exception:" + e.getMessage());
        }
        return data;
    }

    /**
     * Builds the same shape as the one-argument overload but also covers older releases: below API
     * 23 and on API 23 to 27 insets come from bar heights and rotation, and on API 28+ from the
     * cutout. On API 23+ a decor view without root insets still yields an empty object.
     */
    private JSONObject getSafeArea(Context context, View decorView) {
        JSONObject data = new JSONObject();

        JSONObject top = new JSONObject();

        if (Build.VERSION.SDK_INT < 23) {
            int statusBarHeight = ScreenUtils.getStatusBarHeight(context);
            int navigationBarHeight = ScreenUtils.getNavigationBarHeight(context);
            top = adjustForRotation(context, statusBarHeight, navigationBarHeight);
        } else {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    top = getSafeAreaFromCutout(windowInsets.getDisplayCutout());
                } else {
                    int statusBarHeight = ScreenUtils.getStatusBarHeight(context);
                    int navigationBarHeight = ScreenUtils.getNavigationBarHeight(context);
                    top = adjustForRotation(context, statusBarHeight, navigationBarHeight);
                }
            }
        }
        try {
            data.put("safeAreaInsets", top);
        } catch (Exception e) {
            Flog.e(getBridgeName(), "getSafeArea exception:" + e.getMessage());
        }
        return data;
    }

    /**
     * Copies the four safe insets, in pixels, from the cutout. A null cutout (a display without
     * one) or a release below API 28 gives an empty object, so callers must read missing keys as
     * no inset.
     */
    private JSONObject getSafeAreaFromCutout(DisplayCutout displayCutout) {
        JSONObject top = new JSONObject();
        if (Build.VERSION.SDK_INT < 28) {
            return top;
        }
        if (displayCutout != null) {
            try {
                top.put("top", displayCutout.getSafeInsetTop());
                top.put("bottom", displayCutout.getSafeInsetBottom());
                top.put("left", displayCutout.getSafeInsetLeft());
                top.put("right", displayCutout.getSafeInsetRight());
            } catch (Exception e) {
                Flog.e(getBridgeName(), "getDisplayCutout exception:" + e.getMessage());
            }
        }
        return top;
    }

    /**
     * Collapses display rotation and configuration orientation into one of four layout cases for
     * adjustForRotation; the returned value is a case code, not the raw display rotation. A null
     * context or no activity gives ROTATION_90. Portrait gives ROTATION_270 only when the display
     * reports ROTATION_180, otherwise ROTATION_0. Landscape gives ROTATION_180 only for display
     * ROTATION_270, otherwise ROTATION_90. Any other orientation also gives ROTATION_90.
     */
    public int getRotationType(Context context){
        if (context == null){
            return Surface.ROTATION_90;
        }
        Activity activity = null;
        if (context instanceof Activity){
            activity = (Activity) context;
        }else{
            activity = ActivityLifeCycleManager.ins().getMainActivity();
        }
        if (activity == null){
            return Surface.ROTATION_90;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                switch (rotation) {
                    case Surface.ROTATION_180:
                        return Surface.ROTATION_270;
                    case Surface.ROTATION_0:
                    default:
                        return Surface.ROTATION_0;
                }
            case Configuration.ORIENTATION_LANDSCAPE:
                switch (rotation) {
                    case Surface.ROTATION_270:
                        return Surface.ROTATION_180;
                    default:
                        return Surface.ROTATION_90;
                }
            default:
                return Surface.ROTATION_90;
        }

    }

    /**
     * Puts the status bar height on the edge where that bar sits and the navigation bar height on
     * the opposite edge; the other two edges stay 0. Example: status 60 and navigation 120 in case
     * ROTATION_0 give top 60 and bottom 120. In case ROTATION_90 they give left 60 and right 120.
     */
    private JSONObject adjustForRotation(Context context, int statusBarHeight, int navigationBarHeight) {
        // Surface.ROTATION_90   横屏
        // Surface.ROTATION_180  横屏反方向
        // Surface.ROTATION_270  竖屏反方向
        // Surface.ROTATION_0    竖屏

        int rotation =  getRotationType(context);

        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                left = statusBarHeight;
                right = navigationBarHeight;
                break;
            case Surface.ROTATION_180:
                left = navigationBarHeight;
                right = statusBarHeight;
                break;
            case Surface.ROTATION_270:
                top = navigationBarHeight;
                bottom = statusBarHeight;
                break;
            default:
                top = statusBarHeight;
                bottom = navigationBarHeight;
                break;
        }
        JSONObject area = new JSONObject();
        try {
            area.put("top", top);
            area.put("bottom", bottom);
            area.put("left", left);
            area.put("right", right);
        } catch (Exception e) {
            Flog.e(getBridgeName(), "getSafeArea exception:" + e.getMessage());
        }
        return area;
    }

    @Override
    public String getBridgeName() {
        return "screenSafeArea";
    }
}
