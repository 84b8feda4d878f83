// Stand-in for the Leia network middleware (com.kwai.middleware.leia), not served: the signer the
// extractor hands to LeiaParamProcessor.getSig.
package com.kwai.middleware.leia.handler;

/**
 * Signs the text SignatureUtil builds from a request.
 */
public interface LeiaSecurity {

    /**
     * @return the signature, or "" when it cannot sign
     */
    String sign(String text);
}
