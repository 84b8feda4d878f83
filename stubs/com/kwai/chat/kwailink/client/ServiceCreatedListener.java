// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.client;

/**
 * The library's service (the process that holds the connection) is up.
 */
public interface ServiceCreatedListener {

    void onServiceCreated();
}
