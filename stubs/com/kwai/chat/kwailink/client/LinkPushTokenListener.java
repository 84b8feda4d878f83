// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.client;

/**
 * The push token the long-link server gives the signed-in client.
 */
public interface LinkPushTokenListener {

    void onLinkPushToken(String token);
}
