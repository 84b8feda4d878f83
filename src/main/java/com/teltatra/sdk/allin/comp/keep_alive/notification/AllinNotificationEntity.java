/*
 * Holds the values the keep-alive notification is built from; AllinKeepALiveNotificationManager
 * reads them on each build, so changes appear on the next post. Defaults are null texts, progress
 * 0 and all flags false.
 */
package com.teltatra.sdk.allin.comp.keep_alive.notification;

/**
 * What the keep-alive notification shows: title, text, icon (a drawable name), and an optional
 * progress bar (0 to 100, or indeterminate) that gives way to "complete".
 */
public class AllinNotificationEntity {
    private String title;
    private String content;
    private String icon;
    private int progress;
    /**
     * The bar shows only while showProgress is set and complete is not.
     */
    private boolean showProgress;
    private boolean indeterminate;
    /**
     * Also ends the ongoing state, so the user can dismiss the notification.
     */
    private boolean complete;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Kept within 0..100.
     */
    public void setProgress(int progress) {
        // Out-of-range values are clamped, not rejected: -5 becomes 0 and 250 becomes 100.
        this.progress = Math.max(0, Math.min(100, progress));
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
