package com.kwai.chat.kwailink.probe.http;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * What came back: the name resolution, the status line, the headers and the body.
 */
public class HttpResponse {

    public final DnsResult dnsResult = new DnsResult();
    public final Status status = new Status();
    public List<HttpHeader> headers = new ArrayList<>();
    public final HttpBody body = new HttpBody();

    /**
     * The host name looked up and the addresses it gave.
     */
    public static class DnsResult {
        public String domainName;
        public List<InetAddress> addresses = new ArrayList<>();
    }

    /**
     * The status code and message; code 0 means no response arrived.
     */
    public static class Status {
        public int code;
        public String message;
    }
}
