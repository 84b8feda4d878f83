// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.client;

import com.kwai.chat.kwailink.data.PacketData;

import java.util.List;

/**
 * Packets received over the long link.
 */
public interface PacketReceiveListener {

    void onReceive(List<PacketData> packets);
}
