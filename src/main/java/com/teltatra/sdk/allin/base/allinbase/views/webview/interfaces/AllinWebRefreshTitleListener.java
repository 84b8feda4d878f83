package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

/**
 * Told when the page asks for a new title (com.kwai.game.sdk://setTitle), or the title is cleared on timeout.
 */
public interface AllinWebRefreshTitleListener {
    void refresh(String title);
}
