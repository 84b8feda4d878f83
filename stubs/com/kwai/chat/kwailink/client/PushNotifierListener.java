// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.client;

/**
 * Server notices over the long link: a request to upload the log, and other notice types.
 */
public interface PushNotifierListener {

    void onUploadLog(String log);

    void onOtherPushNotifierData(String type, String content);
}
