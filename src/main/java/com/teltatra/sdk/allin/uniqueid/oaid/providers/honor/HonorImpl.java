/*
 * Honor provider. request sends the service a local Binder as a callback, then blocks up to
 * OaidServiceBinder.TIMEOUT_MS until that callback puts the id in a one-slot queue. The service
 * transaction only hands over the callback; the answer arrives through onTransact, possibly on a
 * binder thread.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.honor;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;
import com.teltatra.sdk.allin.uniqueid.utils.ServiceOaidHandle;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Honor (MagicOS): asks the OAID service of the Honor id app (com.hihonor.id), which answers
 * through a callback binder with the id in a Bundle.
 */
public class HonorImpl extends ServiceOaidHandle {

    private static final String DESCRIPTOR = "com.hihonor.cloudservice.oaid.IOAIDService";
    private static final String CALLBACK_DESCRIPTOR = "com.hihonor.cloudservice.oaid.IOAIDCallBack";
    private static final String KEY_OAID = "oa_id_flag";
    /**
     * Both codes equal FIRST_CALL_TRANSACTION + 1. They do not clash, because one goes to the
     * service and the other arrives on the callback binder.
     */
    private static final int CODE_GET_OAID = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int CODE_ON_RESULT = IBinder.FIRST_CALL_TRANSACTION + 1;

    public HonorImpl(Context context) {
        super(context, "honor", DESCRIPTOR, CODE_GET_OAID);
    }

    @Override
    protected Intent serviceIntent() {
        Intent intent = new Intent("com.hihonor.id.HnOaIdService");
        intent.setPackage("com.hihonor.id");
        return intent;
    }

    /**
     * Hands the service a callback and waits for its result: a code (0 = success) and a Bundle.
     */
    @Override
    protected String request(IBinder service) throws Exception {
        // Capacity 1; offer drops any extra answer instead of blocking the binder thread.
        final LinkedBlockingQueue<String> result = new LinkedBlockingQueue<>(1);
        Binder callback = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Any other code, such as an interface query, goes to Binder's default handling.
                if (code != CODE_ON_RESULT) {
                    return super.onTransact(code, data, reply, flags);
                }
                // Throws SecurityException when the caller's interface token differs.
                data.enforceInterface(CALLBACK_DESCRIPTOR);
                int retCode = data.readInt();
                // A non-zero int before the Bundle marks it as present, per the Parcelable write
                // convention.
                Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                // A failing code or a missing Bundle still offers "", so the waiting thread gets
                // an empty answer instead of timing out.
                String oaid = retCode == 0 && bundle != null ? bundle.getString(KEY_OAID) : null;
                result.offer(oaid == null ? "" : oaid);
                if (reply != null) {
                    // Lets the service's own readException see success.
                    reply.writeNoException();
                }
                return true;
            }
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Token first, then the callback binder, in the order the service reads them.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongBinder(callback);
            service.transact(CODE_GET_OAID, data, reply, 0);
            // Rethrows any exception the service wrote into the reply.
            reply.readException();
        } finally {
            // Both parcels are recycled even when transact throws.
            data.recycle();
            reply.recycle();
        }
        // The answer may already be queued if the service called back during transact; null means
        // nothing arrived in time.
        String oaid = result.poll(OaidServiceBinder.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (oaid == null) {
            throw new IllegalStateException("no answer in " + OaidServiceBinder.TIMEOUT_MS + "ms");
        }
        return oaid;
    }
}
