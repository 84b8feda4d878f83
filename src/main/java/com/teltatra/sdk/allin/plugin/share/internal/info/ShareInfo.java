package com.teltatra.sdk.allin.plugin.share.internal.info;

import android.text.TextUtils;

import com.teltatra.sdk.allin.plugin.share.internal.ShareConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * What to share, parsed from the game's shareData. Serializable so it travels to the share
 * activities as the Intent extra "share_info".
 * <p>
 * shareData keys: shareType ("web", "image" or "video"), title, content, description, actionUrl,
 * image (an http(s) address, a "file://" or plain path, or a resource id in digits), mediaList
 * (addresses or paths, a list, a JSON array or one text), cover (a video note's cover).
 */
public abstract class ShareInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_WEB = "web";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";

    protected final String shareType;

    protected ShareInfo(String shareType) {
        this.shareType = shareType;
    }

    public boolean isWebType() {
        return TYPE_WEB.equals(shareType);
    }

    public boolean isPicType() {
        return TYPE_IMAGE.equals(shareType);
    }

    /**
     * Xiaohongshu takes notes (MediaInfo: images or a video, shareType "image" by default); QQ,
     * QZone and Weibo take a web page (WebInfo) or a picture (PicInfo), a web page when shareType is
     * missing and actionUrl is given. Null when the platform cannot share that type.
     */
    public static ShareInfo parseInfo(int platformType, Map<String, Object> shareData) {
        if (shareData == null) {
            return null;
        }
        String shareType = text(shareData, "shareType").toLowerCase();
        if (platformType == ShareConstants.SharePlatform.XHS.getType()) {
            if (TextUtils.isEmpty(shareType)) {
                shareType = TYPE_IMAGE;
            }
            if (!TYPE_IMAGE.equals(shareType) && !TYPE_VIDEO.equals(shareType)) {
                return null;
            }
            return new MediaInfo(shareType, text(shareData, "title"), text(shareData, "content"),
                    list(shareData.get("mediaList")), text(shareData, "cover"));
        }
        if (TextUtils.isEmpty(shareType)) {
            shareType = TextUtils.isEmpty(text(shareData, "actionUrl")) ? TYPE_IMAGE : TYPE_WEB;
        }
        if (TYPE_WEB.equals(shareType)) {
            return new WebInfo(text(shareData, "title"), text(shareData, "description"),
                    text(shareData, "actionUrl"), text(shareData, "image"));
        }
        if (TYPE_IMAGE.equals(shareType)) {
            return new PicInfo(text(shareData, "image"), text(shareData, "content"));
        }
        return null;
    }

    private static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static ArrayList<String> list(Object value) {
        ArrayList<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                addText(list, item);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                addText(list, array.opt(i));
            }
        } else if (value != null) {
            String text = String.valueOf(value).trim();
            if (text.startsWith("[")) {
                try {
                    return list(new JSONArray(text));
                } catch (Exception e) {
                    // Not a JSON array: one address.
                }
            }
            addText(list, text);
        }
        return list;
    }

    private static void addText(List<String> list, Object item) {
        if (item != null && !TextUtils.isEmpty(String.valueOf(item).trim())) {
            list.add(String.valueOf(item).trim());
        }
    }
}
