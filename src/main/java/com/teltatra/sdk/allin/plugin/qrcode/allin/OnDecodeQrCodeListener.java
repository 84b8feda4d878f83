package com.teltatra.sdk.allin.plugin.qrcode.allin;

/**
 * Outcome of decoding or scanning a QR code: exactly one of the three is called.
 */
public interface OnDecodeQrCodeListener {

    void onResult(String result);

    /**
     * The player left the scanner.
     */
    void onCancel();

    /**
     * @param code one of QrCodeManager's ERROR_ codes (or the caller's own)
     */
    void onError(int code, String msg);
}
