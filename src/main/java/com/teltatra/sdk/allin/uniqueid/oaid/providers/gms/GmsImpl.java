/*
 * Gives ServiceOaidHandle Google Play services' advertising id service, so this provider reads the
 * GAID rather than a vendor OAID.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.gms;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.utils.ServiceOaidHandle;

/**
 * Google Play services: asks getId of the advertising id service (the GAID).
 */
public class GmsImpl extends ServiceOaidHandle {

    public GmsImpl(Context context) {
        // FIRST_CALL_TRANSACTION is the code of the interface's first method.
        super(context, "gms", "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService", IBinder.FIRST_CALL_TRANSACTION);
    }

    @Override
    protected Intent serviceIntent() {
        // An action intent, limited to the Play services package.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        return intent;
    }
}
