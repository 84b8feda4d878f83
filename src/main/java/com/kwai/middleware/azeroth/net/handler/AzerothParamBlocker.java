package com.kwai.middleware.azeroth.net.handler;

import java.util.Map;

import okhttp3.Request;

/**
 * Sees each map AzerothParamProcessor generates and returns the one to use instead, e.g. to drop
 * or add a parameter.
 */
public interface AzerothParamBlocker {

    Map<String, String> onGenerateCommonCookie(Map<String, String> cookies);

    Map<String, String> onGenerateCommonHeader(Map<String, String> headers);

    Map<String, String> onGenerateCommonQuery(Map<String, String> query);

    Map<String, String> onGenerateCommonPost(Map<String, String> postParams);

    /**
     * @return the signature params to use, or null to keep signParams
     */
    Map<String, String> onProcessSignature(Request request, Map<String, String> params,
            Map<String, String> signParams);
}
