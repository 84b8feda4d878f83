/*
 * Holds display options for a game web view: three hide flags for the toolbar, title bar and
 * progress bar, a list of share entries and a share click listener. Each setter returns the same
 * instance, so calls can be chained in one expression.
 */
package com.teltatra.sdk.allin.internaltools.webview.base;

import com.teltatra.sdk.allin.internaltools.webview.base.listener.WebViewShareItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class GameStyleConfig {
    private boolean hideToolBar;
    private boolean hideTitleBar;
    private boolean hideProcessBar;
    private List<String> shareList;
    private WebViewShareItemClickListener shareItemClickListener;

    public boolean isHideToolBar() {
        return hideToolBar;
    }

    public GameStyleConfig setHideToolBar(boolean hideToolBar) {
        this.hideToolBar = hideToolBar;
        return this;
    }

    public boolean isHideTitleBar() {
        return hideTitleBar;
    }

    public GameStyleConfig setHideTitleBar(boolean hideTitleBar) {
        this.hideTitleBar = hideTitleBar;
        return this;
    }

    public boolean isHideProcessBar() {
        return hideProcessBar;
    }

    public GameStyleConfig setHideProcessBar(boolean hideProcessBar) {
        this.hideProcessBar = hideProcessBar;
        return this;
    }

    /**
     * When no list was set, a new empty ArrayList is returned on every call, so callers need no
     * null check, but adding to that returned list stores nothing in the config.
     */
    public List<String> getShareList() {
        return shareList == null ? new ArrayList<>() : shareList;
    }

    public GameStyleConfig setShareList(List<String> shareList) {
        this.shareList = shareList;
        return this;
    }

    public WebViewShareItemClickListener getShareItemClickListener() {
        return shareItemClickListener;
    }

    public GameStyleConfig setShareItemClickListener(WebViewShareItemClickListener shareItemClickListener) {
        this.shareItemClickListener = shareItemClickListener;
        return this;
    }
}
