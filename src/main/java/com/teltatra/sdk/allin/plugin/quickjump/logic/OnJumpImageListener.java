package com.teltatra.sdk.allin.plugin.quickjump.logic;

/**
 * What the player does with a quick-jump image. Positions are indexes into the shown list.
 */
public interface OnJumpImageListener {
    void onPhotoClick(int index);

    /**
     * Close button or back; index -1 when the whole view is closed.
     */
    void onPhotoCancel(int index);

    /**
     * The "don't show today/this week" box was toggled to status.
     */
    void onNoMoreShowTodaySelected(int position, boolean status);

    void onImageLoadFailure(String url);
}
