package com.kwai.middleware.azeroth.net.handler;

import com.kwai.middleware.leia.handler.LeiaParamExtractor;

/**
 * Where AzerothParamProcessor reads the app's values: the Leia values plus Azeroth's own switches.
 */
public interface AzerothParamExtractor extends LeiaParamExtractor {

    /**
     * True when sensitive values (the coordinates) are sent encrypted.
     */
    boolean isSensitiveParamsEncrypted();

    /**
     * True when requests must carry the security SDK's __NS_sig3 signature.
     */
    boolean enableSig3();
}
