// Stand-in for XhsImageResourceBean of the Xiaohongshu share SDK (com.xingin.xhssharesdk, a local
// AAR, not on Maven Central): one image of a note — a web address or local path, or a content Uri.
package com.xingin.xhssharesdk.model.sharedata;

import android.net.Uri;

public class XhsImageResourceBean {

    private final String url;
    private final Uri uri;

    public XhsImageResourceBean(Uri uri) {
        this.url = null;
        this.uri = uri;
    }

    private XhsImageResourceBean(String url) {
        this.url = url;
        this.uri = null;
    }

    public static XhsImageResourceBean fromUrl(String url) {
        return new XhsImageResourceBean(url);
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
