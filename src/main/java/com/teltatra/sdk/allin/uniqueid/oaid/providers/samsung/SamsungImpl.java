/*
 * Gives ServiceOaidHandle the Samsung device id service: an explicit component, the
 * IDeviceIdService descriptor and the first method's transaction code.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.samsung;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.utils.ServiceOaidHandle;

/**
 * Samsung: asks getOAID of the device id service com.samsung.android.deviceidservice.
 */
public class SamsungImpl extends ServiceOaidHandle {

    public SamsungImpl(Context context) {
        // FIRST_CALL_TRANSACTION is the code of the interface's first method.
        super(context, "samsung", "com.samsung.android.deviceidservice.IDeviceIdService", IBinder.FIRST_CALL_TRANSACTION);
    }

    @Override
    protected Intent serviceIntent() {
        Intent intent = new Intent();
        // Explicit package and service class, with no action.
        intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");
        return intent;
    }
}
