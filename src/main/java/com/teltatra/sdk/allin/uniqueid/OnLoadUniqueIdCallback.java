package com.teltatra.sdk.allin.uniqueid;

/**
 * Answer of an OAID load.
 */
public interface OnLoadUniqueIdCallback {
    /**
     * @param oaid the OAID, "" when the device gave none
     */
    void onLoad(String oaid);
}
