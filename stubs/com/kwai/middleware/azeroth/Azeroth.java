// Stand-in for the Azeroth middleware (com.kwai.middleware.azeroth), not served: written for the
// members the push plugin (KwaiPushImpl) calls.
package com.kwai.middleware.azeroth;

/**
 * The middleware's entry: the app's init params (common parameters and API requester settings).
 * Until init, the common parameters are empty.
 */
public class Azeroth {

    private static final Azeroth INSTANCE = new Azeroth();

    private volatile AzerothInitParams mInitParams = new AzerothInitParams(null);

    public static Azeroth get() {
        return INSTANCE;
    }

    /**
     * Called by the app at start-up with its parameters.
     */
    public Azeroth init(AzerothInitParams initParams) {
        if (initParams != null) {
            mInitParams = initParams;
        }
        return this;
    }

    public AzerothInitParams getInitParams() {
        return mInitParams;
    }

    public AzerothCommonParams getCommonParams() {
        return mInitParams.getCommonParams();
    }
}
