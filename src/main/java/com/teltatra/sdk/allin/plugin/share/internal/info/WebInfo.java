/*
 * Immutable web-page share, always typed "web", made by ShareInfo.parseInfo from shareData's
 * title, description, actionUrl and image; each value is trimmed text, "" when the key is missing.
 */
package com.teltatra.sdk.allin.plugin.share.internal.info;

/**
 * A web page: title, description, its address and a thumbnail image.
 */
public class WebInfo extends ShareInfo {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String description;
    private final String actionUrl;
    private final String imageUrl;

    WebInfo(String title, String description, String actionUrl, String imageUrl) {
        super(TYPE_WEB);
        this.title = title;
        this.description = description;
        this.actionUrl = actionUrl;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    /**
     * Comes from the shareData key "image", so it may be an address, a path or a resource id in
     * digits, as ShareInfo describes.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        return "WebInfo{title=" + title + ", description=" + description + ", actionUrl=" + actionUrl
                + ", imageUrl=" + imageUrl + "}";
    }
}
