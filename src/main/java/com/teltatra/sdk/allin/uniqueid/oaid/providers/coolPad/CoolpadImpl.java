/*
 * Gives ServiceOaidHandle the Coolpad device id service. It overrides request so that the id
 * transaction also carries this app's package name.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.coolPad;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;
import com.teltatra.sdk.allin.uniqueid.utils.ServiceOaidHandle;

/**
 * Coolpad: asks getOAID(packageName) of the device id service com.coolpad.deviceidsupport.
 */
public class CoolpadImpl extends ServiceOaidHandle {

    private static final String DESCRIPTOR = "com.coolpad.deviceidsupport.IDeviceIdManager";
    /**
     * Code of the interface's second method, by AIDL numbering.
     */
    private static final int CODE = IBinder.FIRST_CALL_TRANSACTION + 1;

    public CoolpadImpl(Context context) {
        super(context, "coolpad", DESCRIPTOR, CODE);
    }

    @Override
    protected Intent serviceIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.coolpad.deviceidsupport", "com.coolpad.deviceidsupport.DeviceIdService");
        return intent;
    }

    @Override
    protected String request(IBinder binder) throws Exception {
        // Unlike the base request, this passes this app's package name to transactString as a
        // string argument, along with the descriptor and code.
        return OaidServiceBinder.transactString(binder, DESCRIPTOR, CODE, context.getPackageName());
    }
}
