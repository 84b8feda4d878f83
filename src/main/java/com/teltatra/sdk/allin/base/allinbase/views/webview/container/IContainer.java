package com.teltatra.sdk.allin.base.allinbase.views.webview.container;

/**
 * What a styled web view may ask of the container that hosts it.
 */
public interface IContainer {
    /**
     * Close the container.
     */
    void onFinish();

    /**
     * Go back: observers first, then the web history, else close.
     */
    void onGoBack();

    /**
     * An ActivityInfo screen orientation.
     */
    void setScreenOrientation(int orientation);
}
