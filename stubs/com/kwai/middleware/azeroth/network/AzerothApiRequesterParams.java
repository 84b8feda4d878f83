// Stand-in for the Azeroth middleware (com.kwai.middleware.azeroth), not served: written for the
// members the push plugin (KwaiPushImpl) calls.
package com.kwai.middleware.azeroth.network;

import java.util.Map;

/**
 * Settings shared by the API requesters: the URL parameters they all add.
 */
public class AzerothApiRequesterParams {

    private final BaseApiParams mApiParams = new BaseApiParams();

    public BaseApiParams getApiParams() {
        return mApiParams;
    }

    /**
     * Sees each request's path and URL params before it is sent (AzerothParamProcessor), so the
     * app could hold back what privacy consent does not allow; the stand-in keeps no such policy
     * and changes nothing.
     */
    public void handlePrivacy(String path, Map<String, String> urlParams) {
    }
}
