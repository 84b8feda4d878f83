/*
 * Reads the OAID from the MSA id service: ServiceOaidHandle binds it with the intent below and
 * makes one argument-less binder call with transaction code FIRST_CALL_TRANSACTION + 2 under the
 * given descriptor.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.zte;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltatra.sdk.allin.uniqueid.utils.ServiceOaidHandle;

/**
 * ZTE and SSUI phones (MSA alliance): asks getOAID of the MSA id service com.mdid.msa.
 */
public class MsaImpl extends ServiceOaidHandle {

    public MsaImpl(Context context) {
        super(context, "msa", "com.bun.lib.MsaIdInterface", IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    @Override
    protected Intent serviceIntent() {
        Intent intent = new Intent("com.bun.msa.action.bindto.service");
        intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
        // With no context the package extra is "".
        intent.putExtra("com.bun.msa.param.pkgname", context == null ? "" : context.getPackageName());
        return intent;
    }
}
