/*
 * Maps the level names that callers use to the zxing error-correction levels.
 */
package com.teltatra.sdk.allin.qrcode.impl;

import com.teltatra.sdk.allin.zxing.qrcode.decoder.ErrorCorrectionLevel;

public enum QRCodeErrorCorrectionLevel {
    /**
     * L = ~7% correction
     */
    L("low", ErrorCorrectionLevel.L),

    /**
     * M = ~15% correction
     */
    M("medium", ErrorCorrectionLevel.M),

    /**
     * Q = ~25% correction
     */
    Q("quartile", ErrorCorrectionLevel.Q),

    /**
     * H = ~30% correction
     */
    H("high", ErrorCorrectionLevel.H);

    /**
     * Lowercase name that callers must match exactly, e.g. "medium".
     */
    private String value;

    private ErrorCorrectionLevel correctionLevel;

    QRCodeErrorCorrectionLevel(String value, ErrorCorrectionLevel correctionLevel) {
        this.value = value;
        this.correctionLevel = correctionLevel;
    }

    /**
     * Matching is case sensitive: "medium" gives M, but "Medium", null or any unknown text falls
     * back to H, the highest level.
     */
    public static ErrorCorrectionLevel getLevelByValue(String value) {
        for (QRCodeErrorCorrectionLevel level : values()) {
            if (level.value.equals(value)) {
                return level.correctionLevel;
            }
        }
        return H.correctionLevel;
    }
}
