package com.kwai.chat.kwailink.probe.http;

import java.net.InetSocketAddress;

/**
 * The timings of one hop of a probe (the first request, then one per redirect), in milliseconds,
 * and the response of that hop.
 */
public class HttpPhaseResult {

    public int dnsCost;
    public int connectCost;
    public int secureConnenctCost;
    public int preSendHeadersCost;
    public int sendHeadersCost;
    public int preSendBodyCost;
    public int sendBodyCost;
    public int preRecvHeadersCost;
    public int recvHeadersCost;
    public int preRecvBodyCost;
    public int recvBodyCost;

    public InetSocketAddress connectAddress;
    public String connectFailLog;

    public final HttpResponse response = new HttpResponse();
}
