// Stand-in for XhsVideoResourceBean of the Xiaohongshu share SDK (com.xingin.xhssharesdk, a local
// AAR, not on Maven Central): the video of a note — a web address or local path, or a content Uri.
package com.xingin.xhssharesdk.model.sharedata;

import android.net.Uri;

public class XhsVideoResourceBean {

    private final String url;
    private final Uri uri;

    public XhsVideoResourceBean(Uri uri) {
        this.url = null;
        this.uri = uri;
    }

    private XhsVideoResourceBean(String url) {
        this.url = url;
        this.uri = null;
    }

    public static XhsVideoResourceBean fromUrl(String url) {
        return new XhsVideoResourceBean(url);
    }

    /**
     * The web address or local path, null for a Uri resource.
     */
    public String getUrl() {
        return url;
    }

    public Uri getUri() {
        return uri;
    }
}
