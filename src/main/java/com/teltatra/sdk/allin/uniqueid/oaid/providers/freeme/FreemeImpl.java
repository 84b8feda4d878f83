/*
 * Gives ServiceOaidHandle the Freeme id supplier service: an action-based intent, the IdsSupplier
 * descriptor and the third method's transaction code.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.freeme;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.utils.ServiceOaidHandle;

/**
 * Freeme OS: asks getOAID of the id supplier service of com.android.creator.
 */
public class FreemeImpl extends ServiceOaidHandle {

    public FreemeImpl(Context context) {
        super(context, "freeme", "com.android.creator.IdsSupplier", IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    @Override
    protected Intent serviceIntent() {
        // The action alone is implicit; setPackage narrows it to com.android.creator.
        Intent intent = new Intent("android.service.action.msa");
        intent.setPackage("com.android.creator");
        return intent;
    }
}
