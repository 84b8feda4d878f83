/*
 * Holds the shared module name, default size and error codes for the QR code implementation.
 */
package com.teltatra.sdk.allin.qrcode.impl;

public class QRCodeConstants {
    /**
     * Module name under which every QR result is sent back through the wrapper callback.
     */
    public static final String WRAPPER_NAME = "qrcode";

    /**
     * Edge length in pixels, used when the caller gives no parsable positive size.
     */
    public static final int DEFAULT_QRCODE_SIZE = 256;

    /**
     * Failure codes returned in wrapper callbacks; success is reported as 1.
     */
    public static class ErrorCode {
        public static final int CODE_ENCODE_FAILED = 110000;
        public static final int CODE_ENCODE_FAILED_EMPTY_BITMAP = 110001;
        public static final int CODE_ENCODE_FAILED_BITMAP_TO_BASE64 = 110002;
        public static final int CODE_DECODE_FAILED = 110003;
        public static final int CODE_DECODE_FAILED_BASE64_TO_BITMAP = 110004;
        public static final int CODE_SCAN_CANCEL = 110005;
        public static final int CODE_SCAN_MISS_CAMERA_PERMISSION = 110006;
        public static final int CODE_SCAN_INVALID_ACTIVITY = 110007;
        public static final int CODE_EMPTY_PARAM = 110008;
    }

}
