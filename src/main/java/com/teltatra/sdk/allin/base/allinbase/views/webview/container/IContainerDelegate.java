package com.teltatra.sdk.allin.base.allinbase.views.webview.container;

/**
 * A view that is given the container it has been placed in.
 */
public interface IContainerDelegate {
    void inject(IContainer container);
}
