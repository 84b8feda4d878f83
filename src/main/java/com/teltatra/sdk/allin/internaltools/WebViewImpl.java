/*
 * Turns loosely typed map parameters into a configured in-app web container and shows it.
 * initConfig parses the map into two static configs, one for the container and its layout and one
 * for the game-style chrome, and picks the container type from windowStyle. openWebViewUrl later
 * reads those statics on the UI thread, builds a floating or full-screen view, loads the URL and
 * hands the view to AllinWebViewManager with the last activity. initConfig must run first;
 * otherwise the open call logs an error and returns. Share clicks and container destruction are
 * reported back through BaseWrapperManager.wrapperCallback.
 */
package com.teltatra.sdk.allin.internaltools;

import android.app.Activity;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.notch.strategy.PaddingContentStrategy;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewLayoutParams;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.ContainerType;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.ContainerObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base.IStyleableWebView;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.internaltools.webview.GameFloatingWebView;
import com.teltatra.sdk.allin.internaltools.webview.GameFullScreenWebView;
import com.teltatra.sdk.allin.internaltools.webview.base.GameStyleConfig;
import com.teltatra.sdk.allin.internaltools.webview.base.bridge.ToggleToolbarBridge;
import com.teltatra.sdk.allin.internaltools.webview.base.listener.WebViewShareItemClickListener;
import com.teltatra.sdk.allin.internaltools.webview.base.view.BaseGameWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewImpl {

    private static final String TAG = "WebViewImpl";

    /**
     * 业务名称
     */
    private static final String BIZ_NAME = "internal_tools";

    /**
     * 1:全屏显示，2:悬浮显示
     */
    private static int windowStyle;

    /**
     * web容器配置信息
     */
    private static WebViewConfig sWebViewConfig;

    /**
     * GameWebView配置信息
     */
    private static GameStyleConfig sGameStyleConfig;

    /**
     * 使用的GameWebView
     */
    private static IStyleableWebView sGameWebView;

    /**
     * Config
     */
    public static void initConfig(Map<String, Object> params) {
        Flog.v(TAG, "initWithConfig start!");
        // windowStyle also decides which view class openWebViewUrl creates: 2 gives the floating
        // view and anything else the full-screen one. A missing or unparsable value falls back to
        // 0.
        windowStyle = parseIntSafely(params.get("windowStyle"), 0);
        //屏幕方向
        int orientation = parseIntSafely(params.get("orientation"), 3);
        //是否隐藏顶部工具栏
        boolean hideToolBar = parseBooleanSafely(params.get("hideToolBar"));
        //是否隐藏顶部标题
        boolean hideTitleBar = parseBooleanSafely(params.get("hideTitle"));
        //是否隐藏进度条
        boolean hideProgressBar = parseBooleanSafely(params.get("hideProgressBar"));
        //默认都是百分比
        int widthPercent = 0;
        int heightPercent = 0;
        int topPercent = 0;
        int leftPercent = 0;
        // The percentages stay 0 unless the style is floating and a rect map is given. Inside the
        // rect, a missing width or height becomes 100 and a missing top or left becomes 0.
        if (windowStyle == 2 && params.get("rect") instanceof Map) {
            Map<String, Object> rect = null;
            try {
                // Generic types are erased, so only the Map itself is checked here. Values that
                // are not integers fall back to their defaults inside parseIntSafely.
                rect = (Map<String, Object>) params.get("rect");
            } catch (Exception ignored) {
            }
            if (rect != null) {
                widthPercent = parseIntSafely(rect.get("widthScale"), 100);
                heightPercent = parseIntSafely(rect.get("heightScale"), 100);
                topPercent = parseIntSafely(rect.get("topScale"), 0);
                leftPercent = parseIntSafely(rect.get("leftScale"), 0);
            }
        }

        List<String> shareList = new ArrayList<>();
        if (params.get("shareList") instanceof List) {
            try {
                // A List that is not an ArrayList fails this cast and leaves shareList empty. A
                // non-String element throws inside the loop, and keys added before it are kept.
                ArrayList<String> temShareList = (ArrayList<String>) params.get("shareList");
                for (String shareKey : temShareList) {
                    // Null and empty share keys are dropped.
                    if (!TextUtils.isEmpty(shareKey)) {
                        shareList.add(shareKey);
                    }
                }

            } catch (Exception ignored) {
            }

        }

        ContainerType containerType;
        // 1 maps to a full-screen dialog and 2 to an in-view container. Any other value, including
        // the default 0, maps to an activity container.
        switch (windowStyle) {
            case 1:
                containerType = ContainerType.DIALOG_FULL_SCREEN;
                break;
            case 2:
                containerType = ContainerType.VIEW;
                break;
            default:
                containerType = ContainerType.ACTIVITY;
                break;
        }


        // init TeltatraGameWebView config
        sGameStyleConfig = new GameStyleConfig()
                .setHideTitleBar(hideTitleBar)
                .setHideToolBar(hideToolBar)
                .setHideProcessBar(hideProgressBar)
                .setShareList(shareList)
                .setShareItemClickListener(new WebViewShareItemClickListener() {
                    /**
                     * 点击透传回调给游戏
                     * @param shareKey 分享类型
                     */
                    @Override
                    public void onClick(String shareKey) {
                        Flog.d(TAG, "onClickShareCallback");
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("shareType", shareKey);
                            // If the view was already closed, or never opened, only shareType is
                            // sent and showUrl is left out.
                            if (sGameWebView != null) {
                                jsonObject.put("showUrl", sGameWebView.getAllinWebView().getWebView().getUrl());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Flog.d(TAG, "onClickShareCallback put json data error!");
                        }
                        // The callback is sent even when filling the JSON failed, so the game may
                        // receive an empty or partial object.
                        BaseWrapperManager.getInstance().wrapperCallback("commonComp", "onClickShareCallback", 1, "onClickShareCallback", jsonObject);
                    }
                });

        WebViewLayoutParams webViewLayoutParams = new WebViewLayoutParams()
                .setWidthPercent(widthPercent)
                .setHeightPercent(heightPercent)
                .setMarginTopPercent(topPercent)
                .setMarginLeftPercent(leftPercent);

        // init web view config
        sWebViewConfig = new WebViewConfig()
                .setTag(BIZ_NAME)
                .setContainerType(containerType)
                .setWebViewLayoutParams(webViewLayoutParams)
                .setScreenOrientation(orientation)
                .setNotchStrategy(new PaddingContentStrategy())
                .setProgressBarVisible(false)
                .setContainerObserver(new ContainerObserver() {
                    @Override
                    public void onContainerDestroy() {
                        super.onContainerDestroy();
                        Flog.d(TAG, "onContainerDestroy");
                        // Every destruction of the container reports onWebViewClosed with an empty
                        // JSON object. sGameWebView is not cleared here.
                        BaseWrapperManager.getInstance().wrapperCallback("commonComp", "onWebViewClosed", 1, "", new JSONObject());
                    }
                });

        Flog.v(TAG, "initWithConfig end!");
    }

    /**
     * open browser
     *
     * @param params {  "url":"xxxx"}
     */
    public static void openWebViewUrl(Map<String, Object> params) {
        Flog.d(TAG, "openUrl start! ");
        // The parameters and the static configs are read when the Runnable runs on the UI thread,
        // not at call time.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                String url = null;
                try {
                    // A url that is not a String throws ClassCastException here, so url stays null
                    // and the empty check below returns.
                    url = (String) params.get("url");
                } catch (Exception ignored) {
                }
                if (TextUtils.isEmpty(url)) {
                    Flog.d(TAG, "openUrl url cannot be empty!");
                    return;
                }

                if (sWebViewConfig == null || sGameStyleConfig == null) {
                    Flog.e(TAG, "please call initWithConfig first");
                    return;
                }
                // Each open builds a new view from the current configs and replaces the stored
                // reference used by closeWebView and the share callback.
                if (windowStyle == 2) {
                    sGameWebView = new GameFloatingWebView(AllinBaseManager.getInstance().getContext(),
                            sWebViewConfig, sGameStyleConfig);
                } else {
                    sGameWebView = new GameFullScreenWebView(AllinBaseManager.getInstance().getContext(),
                            sWebViewConfig, sGameStyleConfig);
                }
                // Only BaseGameWebView instances get the toolbar-toggle bridge, because the
                // bridge's constructor needs that type.
                if (sGameWebView instanceof BaseGameWebView) {
                    sGameWebView.getAllinWebView().registerBridge(new ToggleToolbarBridge((BaseGameWebView) sGameWebView));
                }

                // The URL starts loading before the view is handed to the manager for display.
                sGameWebView.getAllinWebView().loadUrl(url);

                Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
                AllinWebViewManager.getInstance().openWebView(activity, sGameWebView);
            }

        });

    }


    /**
     * 关闭WebView
     */
    public static void closeWebView(Map<String, Object> params) {
        Flog.d(TAG, "close ");
        // A second call, or a call when nothing was opened, does nothing, because the reference is
        // nulled after close.
        if (sGameWebView != null) {
            sGameWebView.close();
            sGameWebView = null;
        }
    }

    public static boolean registerJSBridge(Map<String, Object> params) {
        return false;
    }

    public static boolean callJs(Map<String, Object> params) {
        return false;
    }

    /**
     * The value is turned into text and then parsed. For example, Integer 2 gives "2" and then 2,
     * while Double 2.0 gives "2.0", which throws and returns the default. Null returns the
     * default.
     */
    private static int parseIntSafely(Object o, int defaultValue) {
        int i = defaultValue;
        if (o == null) {
            return i;
        }
        try {
            i = Integer.parseInt(String.valueOf(o));
        } catch (Exception ignored) {
        }
        return i;
    }

    /**
     * Only an actual Boolean is accepted. A String such as "true" fails the cast and yields false,
     * as does null.
     */
    private static boolean parseBooleanSafely(Object o) {
        boolean result = false;
        if (o == null) {
            return result;
        }
        try {
            result = (boolean) o;
        } catch (Exception ignored) {
        }
        return result;
    }

}
