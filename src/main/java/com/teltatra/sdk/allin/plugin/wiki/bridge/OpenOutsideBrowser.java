/*
 * Opens the link from the "url" query parameter in an external app through ACTION_VIEW. Only http
 * or https links are opened, from the web view's context.
 */
package com.teltatra.sdk.allin.plugin.wiki.bridge;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;

/**
 * @Desc h5 link 跳转系统外部浏览器
 **/
public class OpenOutsideBrowser extends BaseBridge {
    private static final String TAG = "openOutsideBrowser";

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {

        String urlString = uri.getQueryParameter("url");
        Flog.d(TAG, "urlString is:" + urlString);
        if (TextUtils.isEmpty(urlString)) {
            Flog.d(TAG, "decoded Url is null");
            return;
        }

        // getQueryParameter has already decoded the value once. Uri.decode decodes it again, so a
        // link the page encoded twice arrives intact.
        Uri uriParse = Uri.parse(Uri.decode(urlString));
        if (!isHttpOrHttps(uriParse)) {
            Flog.d(TAG, "link not is http or https");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uriParse);
        // NEW_TASK is required when startActivity is called from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (allinWebView != null && allinWebView.getContext() != null) {
            allinWebView.getContext().startActivity(intent);
        } else {
            Flog.d(TAG, "allinWebView is null");
        }
    }

    @Override
    public String getBridgeName() {
        return "openOutsideBrowser";
    }

    /**
     * The scheme comparison ignores case. A null Uri or a relative link with no scheme returns
     * false.
     */
    public boolean isHttpOrHttps(Uri uri) {

        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);

    }
}
