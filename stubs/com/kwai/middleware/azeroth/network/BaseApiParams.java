// Stand-in for the Azeroth middleware (com.kwai.middleware.azeroth), not served: written for the
// members the push plugin (KwaiPushImpl) calls.
package com.kwai.middleware.azeroth.network;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The requesters' URL parameters: everything added, merged in the order added (a later one wins
 * on the same name).
 */
public class BaseApiParams implements AzerothApiParams {

    private final List<AzerothApiParams> mParams = new CopyOnWriteArrayList<>();

    public void addApiParams(AzerothApiParams params) {
        if (params != null && params != this) {
            mParams.add(params);
        }
    }

    @Override
    public Map<String, String> getUrlParams() {
        Map<String, String> merged = new LinkedHashMap<>();
        for (AzerothApiParams params : mParams) {
            Map<String, String> urlParams = params.getUrlParams();
            if (urlParams != null) {
                merged.putAll(urlParams);
            }
        }
        return merged;
    }
}
