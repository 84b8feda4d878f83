// Stand-in for XhsImageInfo of the Xiaohongshu share SDK (com.xingin.xhssharesdk, a local AAR, not
// on Maven Central): the images of an image note.
package com.xingin.xhssharesdk.model.sharedata;

import java.util.ArrayList;
import java.util.List;

public class XhsImageInfo {

    private final List<XhsImageResourceBean> images;

    public XhsImageInfo(List<XhsImageResourceBean> images) {
        this.images = images == null ? new ArrayList<>() : new ArrayList<>(images);
    }

    public List<XhsImageResourceBean> getImages() {
        return images;
    }
}
