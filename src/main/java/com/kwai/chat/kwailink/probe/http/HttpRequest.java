package com.kwai.chat.kwailink.probe.http;

import java.util.List;

/**
 * What a probe sends. ip, when set, is used for every host the call reaches instead of a DNS
 * lookup. bodyLengthLimit caps the response bytes read (0 or less: no cap).
 */
public class HttpRequest {

    public String ip;
    public String url;
    public List<HttpHeader> headers;
    public HttpBody body;
    public HttpMethod method = HttpMethod.GET;
    public int bodyLengthLimit = 64 * 1024;
    public boolean discardBodyContent;
}
