package com.kwai.chat.kwailink.probe.http;

/**
 * A probe: the request and its time limits, in milliseconds (0: no limit, except that callTimeout
 * is what bounds the whole run).
 */
public class HttpInfo {

    public HttpRequest request = new HttpRequest();

    public long dnsTimeout = 5_000;
    public long callTimeout = 15_000;
    public long connectTimeout = 5_000;
    public long readTimeout = 5_000;
    public long writeTimeout = 5_000;
}
