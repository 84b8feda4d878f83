package com.teltatra.sdk.allin.uniqueid.oaid.providers.asus;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;

/**
 * ASUS: asks getOAID of the supplementary device id service com.asus.msa.SupplementaryDID.
 */
public class AsusImpl implements IOaidHandle {

    private static final String VENDOR = "asus";
    private static final String DESCRIPTOR = "com.asus.msa.SupplementaryDID.IDidAidlInterface";

    private final Context context;

    public AsusImpl(Context context) {
        this.context = OaidServiceBinder.appContext(context);
    }

    private Intent serviceIntent() {
        Intent intent = new Intent("com.asus.msa.action.ACCESS_DID");
        intent.setClassName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService");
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
