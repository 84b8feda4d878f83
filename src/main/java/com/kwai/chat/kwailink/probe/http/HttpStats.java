/*
 * Holds one timestamp per network event of a hop as plain mutable fields with no logic of their
 * own. A duration can be read as the difference of an end and its start, such as dnsEnd minus
 * dnsStart, but only when both fields are nonzero.
 */
package com.kwai.chat.kwailink.probe.http;

/**
 * Event times of one hop, from SystemClock.elapsedRealtime(); 0 means the event did not happen.
 */
public class HttpStats {

    public long callStart;
    public long dnsStart;
    public long dnsEnd;
    public long connectStart;
    public long secureConnectStart;
    public long secureConnectEnd;
    public long connectEnd;
    public long connectFailed;
    public long connectionAcquired;
    public long connectionReleased;
    public long requestHeadersStart;
    public long requestHeadersEnd;
    public long requestBodyStart;
    public long requestBodyEnd;
    public long responseHeadersStart;
    public long responseHeadersEnd;
    public long responseBodyStart;
    public long responseBodyEnd;
    public long callEnd;
    public long callFailed;
}
