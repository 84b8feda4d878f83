package com.teltatra.sdk.allin.uniqueid.oaid.inlet;

/**
 * One vendor's id provider. doHandle answers the getter once, success or failure.
 */
public interface IOaidHandle {
    /**
     * Whether the vendor's id service is present on this device.
     */
    boolean supported();

    void doHandle(IOaidGetter getter);
}
