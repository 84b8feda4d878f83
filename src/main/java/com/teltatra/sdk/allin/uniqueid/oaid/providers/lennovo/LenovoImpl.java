/*
 * Gives ServiceOaidHandle the ZUI device id service, which Lenovo and Motorola phones use, with
 * its descriptor and the first method's transaction code.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.lennovo;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.utils.ServiceOaidHandle;

/**
 * Lenovo and Motorola (ZUI): asks getOAID of the device id service com.zui.deviceidservice.
 */
public class LenovoImpl extends ServiceOaidHandle {

    public LenovoImpl(Context context) {
        // FIRST_CALL_TRANSACTION is the code of the interface's first method.
        super(context, "lenovo", "com.zui.deviceidservice.IDeviceidInterface", IBinder.FIRST_CALL_TRANSACTION);
    }

    @Override
    protected Intent serviceIntent() {
        Intent intent = new Intent();
        // The intent names an explicit component and has no action.
        intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
        return intent;
    }
}
