package com.teltatra.sdk.allin.uniqueid.oaid.providers.freeme;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;

/**
 * Freeme OS: asks getOAID of the id supplier service of com.android.creator.
 */
public class FreemeImpl implements IOaidHandle {

    private static final String VENDOR = "freeme";
    private static final String DESCRIPTOR = "com.android.creator.IdsSupplier";

    private final Context context;

    public FreemeImpl(Context context) {
        this.context = OaidServiceBinder.appContext(context);
    }

    private Intent serviceIntent() {
        Intent intent = new Intent("android.service.action.msa");
        intent.setPackage("com.android.creator");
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
                    return OaidServiceBinder.transactString(binder, DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION + 2);
                }
            });
            OaidServiceBinder.answer(getter, VENDOR, oaid);
        } catch (Throwable e) {
            OaidServiceBinder.fail(getter, VENDOR, e);
        }
    }
}
