package com.kwai.chat.kwailink.probe.http;

/**
 * The request methods a probe can send.
 */
public enum HttpMethod {
    GET,
    POST,
    HEAD
}
