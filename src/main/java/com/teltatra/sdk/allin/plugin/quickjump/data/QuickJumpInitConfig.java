/*
 * Holds the host app's settings for the quick-jump module. Fixed values are set once through
 * chainable setters, alongside listeners for app-market and in-app jumps. A dynamic-parameter
 * callback supplies the rest. The server id, role level, zone id, global config, app name and
 * feedback flag are not stored here: each getter asks IQuickJumpDynamicParamListener by a name
 * constant on every call. Their values can therefore change between reads, and they fall back to
 * an empty string or false when no listener is set.
 */
package com.teltatra.sdk.allin.plugin.quickjump.data;

import com.teltatra.sdk.allin.plugin.quickjump.internal.OnClickAppMarketListener;
import com.teltatra.sdk.allin.plugin.quickjump.internal.OnInnerJumpListener;

/**
 * 引导跳转模块初始化配置项参数
 */
public class QuickJumpInitConfig {
    private OnClickAppMarketListener onClickAppMarketListener;

    //-------------------------------------------------------------
    // 宿主相关接入参数
    //-------------------------------------------------------------
    private String host;
    private String appId;
    private String channel;
    private String imageRatio;
    private int widthRatio;
    private int heightRatio;
    /**
     * 宽度占屏幕的百分比
     */
    private double widthScale = 75;
    //-------------------------------------------------------------
    // 宿主动态相关接入参数
    //-------------------------------------------------------------

    private IQuickJumpDynamicParamListener quickJumpDynamicParamListener;
    /**
     * 应用内跳转监听
     */
    private OnInnerJumpListener onInnerJumpListener;

    //getter/setter
    public String getHost() {
        return host;
    }

    /**
     * Setters of this kind return this, so configuration can be chained, e.g. new
     * QuickJumpInitConfig().setHost(h).setAppId(a).setChannel(c).
     */
    public QuickJumpInitConfig setHost(String host) {
        this.host = host;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public QuickJumpInitConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public QuickJumpInitConfig setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public String getServerId() {
        if (getQuickJumpDynamicParamListener() != null) {
            // String.valueOf turns a null answer into the text "null", not an empty string, so
            // only a missing listener gives "". A listener returning the Integer 12 gives "12".
            return String.valueOf(getQuickJumpDynamicParamListener().getParam(IQuickJumpDynamicParamListener.FUNC_GET_SERVER_ID));
        }
        return "";
    }

    public String getRoleLevel() {
        if (getQuickJumpDynamicParamListener() != null) {
            return String.valueOf(getQuickJumpDynamicParamListener().getParam(IQuickJumpDynamicParamListener.FUNC_GET_ROLE_LEVEL));
        }
        return "";
    }

    public String getZoneId() {
        if (getQuickJumpDynamicParamListener() != null) {
            return String.valueOf(getQuickJumpDynamicParamListener().getParam(IQuickJumpDynamicParamListener.FUNC_GET_ZONE_ID));
        }
        return "";
    }

    public String getGlobalConfig() {
        if (getQuickJumpDynamicParamListener() != null) {
            return String.valueOf(getQuickJumpDynamicParamListener().getParam(IQuickJumpDynamicParamListener.FUNC_GET_GLOBAL_CONFIG));
        }
        return "";
    }

    public String getAppName() {
        if (getQuickJumpDynamicParamListener() != null) {
            return String.valueOf(getQuickJumpDynamicParamListener().getParam(IQuickJumpDynamicParamListener.FUNC_GET_APP_NAME));
        }
        return "";
    }

    public QuickJumpInitConfig setOnClickAppMarketListener(OnClickAppMarketListener onClickAppMarketListener) {
        this.onClickAppMarketListener = onClickAppMarketListener;
        return this;
    }

    public OnClickAppMarketListener getOnClickAppMarketListener() {
        return onClickAppMarketListener;
    }

    public OnInnerJumpListener getOnInnerJumpListener() {
        return onInnerJumpListener;
    }

    public QuickJumpInitConfig setOnInnerJumpListener(OnInnerJumpListener onInnerJumpListener) {
        this.onInnerJumpListener = onInnerJumpListener;
        return this;
    }

    public boolean isFeedBackEnable() {
        if (getQuickJumpDynamicParamListener() != null) {
            // Accepts a Boolean, or a String parsed case-insensitively, so "TRUE" gives true and
            // "yes" gives false. Null, numbers and any other type give false.
            Object isFeedBackEnable = getQuickJumpDynamicParamListener().getParam(IQuickJumpDynamicParamListener.FUNC_IS_FEED_BACK_ENABLE);
            if (isFeedBackEnable instanceof Boolean) {
                return (boolean) isFeedBackEnable;
            } else if (isFeedBackEnable instanceof String) {
                return Boolean.parseBoolean((String) isFeedBackEnable);
            }
        }

        return false;
    }

    /**
     * May be null. Every dynamic getter checks for that before calling it.
     */
    public IQuickJumpDynamicParamListener getQuickJumpDynamicParamListener() {
        return quickJumpDynamicParamListener;
    }

    public QuickJumpInitConfig setQuickJumpDynamicParamListener(IQuickJumpDynamicParamListener quickJumpDynamicParamListener) {
        this.quickJumpDynamicParamListener = quickJumpDynamicParamListener;
        return this;
    }

    public String getImageRatio() {
        return imageRatio;
    }

    public QuickJumpInitConfig setImageRatio(String imageRatio) {
        this.imageRatio = imageRatio;
        return this;
    }

    public double getWidthScale() {
        return widthScale;
    }

    /**
     * The default 75 means three quarters of the screen width; the value passed in is stored
     * without any range check.
     */
    public QuickJumpInitConfig setWidthScale(double widthScale) {
        this.widthScale = widthScale;
        return this;
    }

    /**
     * Unlike the other setters, this one and setHeightRatio return void, so they cannot be
     * chained.
     */
    public void setWidthRatio(int widthRatio) {
        this.widthRatio = widthRatio;
    }

    public void setHeightRatio(int heightRatio) {
        this.heightRatio = heightRatio;
    }

    public int getWidthRatio() {
        return widthRatio;
    }

    public int getHeightRatio() {
        return heightRatio;
    }

    //----------------------------------------------------------

    public interface IQuickJumpDynamicParamListener {
        /**
         * 获取服务器ID
         */
        String FUNC_GET_SERVER_ID = "getServerId";
        /**
         * 获取角色等级
         */
        String FUNC_GET_ROLE_LEVEL = "getRoleLevel";
        /**
         * 获取大区ID
         */
        String FUNC_GET_ZONE_ID = "getZoneId";
        /**
         * 获取全局配置
         */
        String FUNC_GET_GLOBAL_CONFIG = "getGlobalConfig";
        /**
         * 获取应用名称
         */
        String FUNC_GET_APP_NAME = "getAppName";

        /**
         * 是否开启反馈
         */
        String FUNC_IS_FEED_BACK_ENABLE = "isFeedBackEnable";

        /**
         * Receives one of the FUNC_ names above and returns the host's current value for it.
         * Callers convert the result themselves, through String.valueOf or a type check, so any
         * Object type may come back.
         */
        Object getParam(String metaName);
    }
}
