/*
 * Holds title bar options that SimpleTitleBarWebView.initTitleBar reads once when it builds the
 * bar. Every setter returns this so calls can be chained. By default the bar, title and back
 * button are shown, the close button is hidden, the bar does not cover the web view, and the
 * background is white.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.simple;

import android.graphics.Color;

public class TitleBarConfig {

    private boolean mTitleBarEnabled = true;
    private boolean mTitleVisible = true;
    /**
     * Passed unchanged to TitleBar.setTitleTypeface.
     */
    private int mTitleTypeface = 0;
    private boolean mTitleCloseBtnVisible = false;
    private boolean mTitleBackBtnVisible = true;
    private boolean mTitleBarCoveringWebView = false; //标题栏是否覆盖webview
    /**
     * ARGB color int that is passed to the bar's setBackgroundColor.
     */
    private int mTitleBarColor = Color.WHITE;

    public boolean isTitleBarCoveringWebView() {
        return mTitleBarCoveringWebView;
    }

    /**
     * When true, the bar is laid over the web view inside its frame and its bottom line is hidden.
     */
    public TitleBarConfig setTitleBarCoveringWebView(boolean titleBarCoveringWebView) {
        mTitleBarCoveringWebView = titleBarCoveringWebView;
        return this;
    }

    public boolean isTitleBarEnabled() {
        return mTitleBarEnabled;
    }

    /**
     * False makes the bar GONE, but it is still created and added to the layout.
     */
    public TitleBarConfig setTitleBarEnabled(boolean titleBarEnabled) {
        mTitleBarEnabled = titleBarEnabled;
        return this;
    }

    public boolean isTitleCloseBtnVisible() {
        return mTitleCloseBtnVisible;
    }

    public TitleBarConfig setTitleCloseBtnVisible(boolean titleCloseBtnVisible) {
        mTitleCloseBtnVisible = titleCloseBtnVisible;
        return this;
    }


    public boolean isTitleBackBtnVisible() {
        return mTitleBackBtnVisible;
    }

    public TitleBarConfig setTitleBackBtnVisible(boolean titleBackBtnVisible) {
        mTitleBackBtnVisible = titleBackBtnVisible;
        return this;
    }


    public boolean isTitleVisible() {
        return mTitleVisible;
    }

    public TitleBarConfig setTitleVisible(boolean titleVisible) {
        mTitleVisible = titleVisible;
        return this;
    }


    public int getTitleTypeface() {
        return mTitleTypeface;
    }

    public TitleBarConfig setTitleTypeface(int typeFace) {
        mTitleTypeface = typeFace;
        return this;
    }

    public int getTitleBarColor() {
        return mTitleBarColor;
    }

    public TitleBarConfig setTitleBarColor(int titleBarColor) {
        mTitleBarColor = titleBarColor;
        return this;
    }

}
