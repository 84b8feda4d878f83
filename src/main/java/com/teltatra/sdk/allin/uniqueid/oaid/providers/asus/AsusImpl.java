/*
 * Gives ServiceOaidHandle the ASUS supplementary id service: its intent, its interface descriptor
 * and the transaction code of its id method. The id itself is read by the base class's default
 * request.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.asus;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.utils.ServiceOaidHandle;

/**
 * ASUS: asks getOAID of the supplementary device id service com.asus.msa.SupplementaryDID.
 */
public class AsusImpl extends ServiceOaidHandle {

    public AsusImpl(Context context) {
        // By AIDL numbering, FIRST_CALL_TRANSACTION + 2 is the code of the interface's third
        // method.
        super(context, "asus", "com.asus.msa.SupplementaryDID.IDidAidlInterface", IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    @Override
    protected Intent serviceIntent() {
        // The intent sets both the action and an explicit component.
        Intent intent = new Intent("com.asus.msa.action.ACCESS_DID");
        intent.setClassName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService");
        return intent;
    }
}
