/*
 * Gives ServiceOaidHandle the 360 OS id service of com.qiku.id, called on the fourth method's
 * transaction code.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.qiku;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.utils.ServiceOaidHandle;

/**
 * 360 OS (Qiku): asks getOAID of the id service com.qiku.id.
 */
public class QikuImpl extends ServiceOaidHandle {

    public QikuImpl(Context context) {
        // By AIDL numbering, FIRST_CALL_TRANSACTION + 3 is the code of the fourth method.
        super(context, "360", "com.qiku.id.IOAIDInterface", IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    @Override
    protected Intent serviceIntent() {
        Intent intent = new Intent("qiku.service.action.id");
        intent.setPackage("com.qiku.id");
        return intent;
    }
}
