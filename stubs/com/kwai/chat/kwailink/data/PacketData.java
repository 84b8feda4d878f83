// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.data;

/**
 * A packet received over the long link (handed to PacketReceiveListener). The stand-in has no
 * server, so it never receives one.
 */
public class PacketData {
}
