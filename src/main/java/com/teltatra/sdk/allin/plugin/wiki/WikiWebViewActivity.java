package com.teltatra.sdk.allin.plugin.wiki;

import android.os.Bundle;
import android.view.ViewGroup;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.notch.strategy.PaddingContentStrategy;
import com.teltatra.sdk.allin.base.allinbase.views.view.AllinFullScreenActivity;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.ContainerType;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.IContainer;
import com.teltatra.sdk.allin.plugin.wiki.webview.WikiC5WebView;

/**
 * Full-screen activity for WikiManager.openGameWiki: hosts the wiki page (WikiC5WebView, with its
 * toolbar, loading overlay, timeout page and bridges) as the page's container. Started with no
 * extras: the view reads the URL, extension data and listener from WikiManager. Closing it (back
 * button, back key or the page's closeWebView) finishes the activity and hands the page's data
 * to the listener once.
 */
public class WikiWebViewActivity extends AllinFullScreenActivity implements IContainer {

    private static final String TAG = "WikiWebViewActivity";

    private WikiC5WebView mWikiWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String h5url = WikiManager.getIns().getH5url();
        Flog.d(TAG, "open game wiki: " + h5url);
        WebViewConfig config = new WebViewConfig()
                .setNotchStrategy(new PaddingContentStrategy())
                .setTag(WikiConstant.BIZ_NAME)
                .setContainerType(ContainerType.ACTIVITY)
                .setUrl(h5url);
        // Built after super.onCreate, so the view takes this activity as the last one for its
        // bridges.
        mWikiWebView = new WikiC5WebView(this, config);
        setContentView(mWikiWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mWikiWebView.inject(this);
    }

    @Override
    public void onBackPressed() {
        // Closing through the view notifies the listener; the view then finishes this container.
        if (mWikiWebView != null) {
            mWikiWebView.close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        if (mWikiWebView != null) {
            AllinWebView allinWebView = mWikiWebView.getAllinWebView();
            mWikiWebView = null;
            if (allinWebView != null) {
                allinWebView.destroy();
            }
        }
        super.finish();
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void onGoBack() {
        // Web history first, then close as the back key does.
        if (mWikiWebView != null && mWikiWebView.getAllinWebView().handleGoBack()) {
            return;
        }
        onBackPressed();
    }

    @Override
    public void setScreenOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }
}
