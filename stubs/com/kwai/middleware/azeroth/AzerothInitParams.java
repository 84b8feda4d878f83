// Stand-in for the Azeroth middleware (com.kwai.middleware.azeroth), not served: written for the
// members the push plugin (KwaiPushImpl) calls.
package com.kwai.middleware.azeroth;

import com.kwai.middleware.azeroth.network.AzerothApiRequesterParams;

/**
 * What the app gives Azeroth: its common parameters and the API requesters' parameters.
 */
public class AzerothInitParams {

    private final AzerothCommonParams mCommonParams;
    private final AzerothApiRequesterParams mApiRequesterParams = new AzerothApiRequesterParams();

    /**
     * @param commonParams the app's common parameters; null answers empty ones
     */
    public AzerothInitParams(AzerothCommonParams commonParams) {
        mCommonParams = commonParams != null ? commonParams : new AzerothCommonParams() {
            @Override
            public String getDeviceId() {
                return "";
            }

            @Override
            public String getChannel() {
                return "";
            }

            @Override
            public String getAppVersion() {
                return "";
            }
        };
    }

    public AzerothCommonParams getCommonParams() {
        return mCommonParams;
    }

    public AzerothApiRequesterParams getApiRequesterParams() {
        return mApiRequesterParams;
    }
}
