// Stand-in for XhsVideoInfo of the Xiaohongshu share SDK (com.xingin.xhssharesdk, a local AAR, not
// on Maven Central): a video note's video and cover.
package com.xingin.xhssharesdk.model.sharedata;

public class XhsVideoInfo {

    private final XhsVideoResourceBean video;
    private final XhsImageResourceBean cover;

    public XhsVideoInfo(XhsVideoResourceBean video, XhsImageResourceBean cover) {
        this.video = video;
        this.cover = cover;
    }

    public XhsVideoResourceBean getVideo() {
        return video;
    }

    public XhsImageResourceBean getCover() {
        return cover;
    }
}
