/*
 * Immutable holder for a note's title, text, media addresses and cover, made only through
 * ShareInfo.parseInfo in this package; isVideoType tells the two note kinds apart by the shareType
 * given to the constructor.
 */
package com.teltatra.sdk.allin.plugin.share.internal.info;

import java.util.ArrayList;
import java.util.List;

/**
 * A note: its title, text and media — images (shareType "image"), or one video with a cover
 * (shareType "video").
 */
public class MediaInfo extends ShareInfo {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String content;
    private final ArrayList<String> mediaList;
    private final String cover;

    MediaInfo(String shareType, String title, String content, ArrayList<String> mediaList, String cover) {
        super(shareType);
        this.title = title;
        this.content = content;
        this.mediaList = mediaList;
        this.cover = cover;
    }

    /**
     * Returns the stored list object, not a copy, so a caller that changes it changes this info.
     */
    public List<String> getMediaList() {
        return mediaList;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCover() {
        return cover;
    }

    /**
     * Any shareType other than "video" counts as images.
     */
    public boolean isVideoType() {
        return TYPE_VIDEO.equals(shareType);
    }

    @Override
    public String toString() {
        return "MediaInfo{shareType=" + shareType + ", title=" + title + ", content=" + content
                + ", mediaList=" + mediaList + ", cover=" + cover + "}";
    }
}
