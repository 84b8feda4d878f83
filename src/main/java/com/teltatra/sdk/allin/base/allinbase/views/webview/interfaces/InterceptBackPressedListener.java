package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * Gets the first say on the title bar back button; true means the press was handled.
 */
public interface InterceptBackPressedListener {
    boolean interceptBack(AllinWebView allinWebView);
}
