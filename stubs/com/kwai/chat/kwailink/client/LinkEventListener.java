// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.client;

/**
 * What happens to the long link's session and connection.
 */
public interface LinkEventListener {

    void onLinkEventLogoff();

    void onLinkEventRelogin(int loginType, String id);

    void onLinkEventIgnoreActionDueToLogoff();

    void onLinkEventInvalidPacket();

    void onLinkEventInvalidServiceToken();

    void onLinkEventGetServiceToken();

    void onLinkEventAppIdUpdated(int appId);

    void onLinkEventConnectStateChanged(int oldConnectState, int newConnectState);
}
