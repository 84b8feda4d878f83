/*
 * Immutable picture share, always typed "image"; when made by parseInfo its fields are shareData's
 * image and content, trimmed, and "" rather than null.
 */
package com.teltatra.sdk.allin.plugin.share.internal.info;

/**
 * A picture with a text.
 */
public class PicInfo extends ShareInfo {

    private static final long serialVersionUID = 1L;

    private final String imageUrl;
    private final String content;

    PicInfo(String imageUrl, String content) {
        super(TYPE_IMAGE);
        this.imageUrl = imageUrl;
        this.content = content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "PicInfo{imageUrl=" + imageUrl + ", content=" + content + "}";
    }
}
