package com.teltatra.sdk.allin.base.allinbase.net;

/**
 * A failed KwaiHttp request: the HTTP status of a non-2xx answer, or one of the negative codes
 * below when no usable answer came back.
 */
public class KwaiNetException extends Exception {

    /** The request could not be built (no method annotation, bad host or URL). */
    public static final int ERROR_CODE_REQUEST = -1;
    /** No answer: connection, DNS, TLS, timeout or cancel. */
    public static final int ERROR_CODE_NETWORK = -2;
    /** An answer came but could not be read into the method's result type. */
    public static final int ERROR_CODE_PARSE = -3;

    private final int errorCode;

    public KwaiNetException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public KwaiNetException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "KwaiNetException{errorCode=" + errorCode + ", message=" + getMessage() + "}";
    }
}
