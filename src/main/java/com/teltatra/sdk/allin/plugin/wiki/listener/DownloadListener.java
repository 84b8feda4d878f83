/*
 * Reports download outcome: success, or failure with an error text.
 */
package com.teltatra.sdk.allin.plugin.wiki.listener;

public interface DownloadListener {
    void onSuccess();

    void onFail(String error);
}
