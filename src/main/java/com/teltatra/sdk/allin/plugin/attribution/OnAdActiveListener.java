package com.teltatra.sdk.allin.plugin.attribution;

/**
 * Result of an ad activation (attribution) request.
 */
public interface OnAdActiveListener {
    /**
     * @param result the backend's result code as text ("1" = activated), or the HTTP error code
     *               when the backend could not be reached
     * @param msg    the backend's or the network's error message, "" on success
     */
    void onComplete(String result, String msg);
}
