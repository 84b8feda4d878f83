package com.zaltatec.sdk.exception;

/**
 * The SDK is set up wrongly, e.g. a component missing from the manifest.
 */
public class SdkException extends RuntimeException {

    public SdkException(String message) {
        super(message);
    }
}
