// Stand-in for the maker's security SDK (com.middleware.security.MXSec), not served: native code
// that computes the __NS_sig3 request signature. Here nothing can compute it, so atlasSign answers
// "" and AzerothParamProcessor refuses requests that need sig3 (enableSig3() true).
package com.middleware.security;

/**
 * The security SDK's entry.
 */
public final class MXSec {

    private static final MXSec INSTANCE = new MXSec();

    private final MXWrapper mxWrapper = new MXWrapper();

    public static MXSec get() {
        return INSTANCE;
    }

    public MXWrapper getMxWrapper() {
        return mxWrapper;
    }

    /**
     * The SDK's signing calls.
     */
    public static final class MXWrapper {

        /**
         * @return the signature of text for that business and SDK id; "" here, no signer exists
         */
        public String atlasSign(String biz, String sdkId, int mode, String text) {
            return "";
        }
    }
}
