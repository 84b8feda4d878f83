package com.teltatra.sdk.allin.uniqueid.utils;

import android.content.Context;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;

/**
 * A vendor id provider that reads the id in one step: a non-empty id answers success, an empty
 * one or a thrown reason answers failure naming the vendor.
 */
public abstract class VendorOaidHandle implements IOaidHandle {

    protected final Context context;
    private final String vendor;

    protected VendorOaidHandle(Context context, String vendor) {
        this.context = OaidServiceBinder.appContext(context);
        this.vendor = vendor;
    }

    /**
     * The vendor's id; throws with the reason when it cannot be read.
     */
    protected abstract String readOaid() throws Exception;

    @Override
    public void doHandle(final IOaidGetter getter) {
        if (getter == null) {
            return;
        }
        try {
            OaidServiceBinder.answer(getter, vendor, readOaid());
        } catch (Throwable e) {
            OaidServiceBinder.fail(getter, vendor, e);
        }
    }
}
