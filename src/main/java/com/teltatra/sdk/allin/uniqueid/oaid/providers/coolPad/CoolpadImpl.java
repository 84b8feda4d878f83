package com.teltatra.sdk.allin.uniqueid.oaid.providers.coolPad;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;

/**
 * Coolpad: asks getOAID(packageName) of the device id service com.coolpad.deviceidsupport.
 */
public class CoolpadImpl implements IOaidHandle {

    private static final String VENDOR = "coolpad";
    private static final String DESCRIPTOR = "com.coolpad.deviceidsupport.IDeviceIdManager";

    private final Context context;

    public CoolpadImpl(Context context) {
        this.context = OaidServiceBinder.appContext(context);
    }

    private Intent serviceIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.coolpad.deviceidsupport", "com.coolpad.deviceidsupport.DeviceIdService");
        return intent;
    }

    @Override
    public boolean supported() {
        return OaidServiceBinder.hasService(context, serviceIntent());
    }

    @Override
    public void doHandle(final IOaidGetter getter) {
        if (getter == null) {
            return;
        }
        try {
            String oaid = OaidServiceBinder.bindAndCall(context, serviceIntent(), new OaidServiceBinder.BinderCall() {
                @Override
                public String call(IBinder binder) throws Exception {
                    return OaidServiceBinder.transactString(binder, DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION + 1, context.getPackageName());
                }
            });
            OaidServiceBinder.answer(getter, VENDOR, oaid);
        } catch (Throwable e) {
            OaidServiceBinder.fail(getter, VENDOR, e);
        }
    }
}
