package com.kwai.chat.kwailink.probe.http;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

/**
 * One header line of a probe request or response.
 */
public class HttpHeader {

    public String key;
    public String value;

    public HttpHeader() {
    }

    public HttpHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The headers in the order received; a repeated name gives one entry per value.
     */
    public static List<HttpHeader> parseHeaders(Headers headers) {
        List<HttpHeader> list = new ArrayList<>();
        if (headers == null) {
            return list;
        }
        for (int i = 0; i < headers.size(); i++) {
            list.add(new HttpHeader(headers.name(i), headers.value(i)));
        }
        return list;
    }

    @Override
    public String toString() {
        return key + ": " + value;
    }
}
