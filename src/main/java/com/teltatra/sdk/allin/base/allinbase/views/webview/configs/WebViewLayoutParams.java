package com.teltatra.sdk.allin.base.allinbase.views.webview.configs;

/**
 * Size and position of a styled web view as percentages of the screen. A size of 0 (the default)
 * fills the screen; margins left at -1 (the default) centre the view.
 */
public class WebViewLayoutParams {
    private int mWidthPercent = 0;
    private int mHeightPercent = 0;
    private int mMarginTopPercent = -1;
    private int mMarginLeftPercent = -1;

    public int getWidthPercent() {
        return mWidthPercent;
    }

    public WebViewLayoutParams setWidthPercent(int widthPercent) {
        mWidthPercent = widthPercent;
        return this;
    }

    public int getHeightPercent() {
        return mHeightPercent;
    }

    public WebViewLayoutParams setHeightPercent(int heightPercent) {
        mHeightPercent = heightPercent;
        return this;
    }

    public int getMarginTopPercent() {
        return mMarginTopPercent;
    }

    public WebViewLayoutParams setMarginTopPercent(int marginTopPercent) {
        mMarginTopPercent = marginTopPercent;
        return this;
    }

    public int getMarginLeftPercent() {
        return mMarginLeftPercent;
    }

    public WebViewLayoutParams setMarginLeftPercent(int marginLeftPercent) {
        mMarginLeftPercent = marginLeftPercent;
        return this;
    }

    @Override
    public String toString() {
        return "WebViewLayoutParams{width=" + mWidthPercent + "%, height=" + mHeightPercent
                + "%, top=" + mMarginTopPercent + "%, left=" + mMarginLeftPercent + "%}";
    }
}
