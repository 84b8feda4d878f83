// Stand-in for the Leia network middleware (com.kwai.middleware.leia), not served: the base class
// AzerothParamProcessor extends, with the members it overrides and calls.
package com.kwai.middleware.leia.handler;

import com.kwai.middleware.leia.util.SignatureUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * Builds a request's common parameters from an extractor. This base adds none of its own (empty
 * maps); subclasses fill them.
 */
public class LeiaParamProcessor {

    protected final LeiaParamExtractor extractor;

    public LeiaParamProcessor(LeiaParamExtractor extractor) {
        this.extractor = extractor;
    }

    public Map<String, String> getCommonCookie() {
        return new LinkedHashMap<>();
    }

    public Map<String, String> getCommonHeaders() {
        return new LinkedHashMap<>();
    }

    public Map<String, String> getCommonQuery() {
        return new LinkedHashMap<>();
    }

    public Map<String, String> getCommonPostParam() {
        return new LinkedHashMap<>();
    }

    /**
     * The signature params for a request: "sig" from getSig when it is not empty.
     */
    public Map<String, String> processSignature(Request request, Map<String, String> params) {
        Map<String, String> signParams = new LinkedHashMap<>();
        String sig = getSig(request, params, extractor.getSecurity());
        if (!sig.isEmpty()) {
            signParams.put("sig", sig);
        }
        return signParams;
    }

    /**
     * The signer's signature of the request's method, path and params; "" without a signer.
     */
    public String getSig(Request request, Map<String, String> params, LeiaSecurity security) {
        if (security == null) {
            return "";
        }
        String text = SignatureUtil.createStringThatNeedToBeSigned(request.method(),
                request.url().encodedPath(), params, null);
        String sig = security.sign(text);
        return sig == null ? "" : sig;
    }

    /**
     * Gives the app a look at a request's path and URL params before it is sent; nothing here.
     */
    public void handlePrivacy(String path, Map<String, String> urlParams) {
    }
}
