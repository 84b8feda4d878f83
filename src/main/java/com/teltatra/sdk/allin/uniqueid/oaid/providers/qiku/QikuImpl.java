package com.teltatra.sdk.allin.uniqueid.oaid.providers.qiku;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;

/**
 * 360 OS (Qiku): asks getOAID of the id service com.qiku.id.
 */
public class QikuImpl implements IOaidHandle {

    private static final String VENDOR = "360";
    private static final String DESCRIPTOR = "com.qiku.id.IOAIDInterface";

    private final Context context;

    public QikuImpl(Context context) {
        this.context = OaidServiceBinder.appContext(context);
    }

    private Intent serviceIntent() {
        Intent intent = new Intent("qiku.service.action.id");
        intent.setPackage("com.qiku.id");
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
                    return OaidServiceBinder.transactString(binder, DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION + 3);
                }
            });
            OaidServiceBinder.answer(getter, VENDOR, oaid);
        } catch (Throwable e) {
            OaidServiceBinder.fail(getter, VENDOR, e);
        }
    }
}
