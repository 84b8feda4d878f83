package com.teltatra.sdk.allin.uniqueid.utils;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A vendor id provider that binds the vendor's id service and asks it over its binder: by default
 * one AIDL call (descriptor, code) without arguments that returns the id.
 */
public abstract class ServiceOaidHandle extends VendorOaidHandle {

    private final String descriptor;
    private final int code;

    protected ServiceOaidHandle(Context context, String vendor, String descriptor, int code) {
        super(context, vendor);
        this.descriptor = descriptor;
        this.code = code;
    }

    /**
     * The intent that finds and binds the vendor's service.
     */
    protected abstract Intent serviceIntent();

    /**
     * Asks the connected service for the id.
     */
    protected String request(IBinder binder) throws Exception {
        return OaidServiceBinder.transactString(binder, descriptor, code);
    }

    @Override
    public boolean supported() {
        return OaidServiceBinder.hasService(context, serviceIntent());
    }

    @Override
    protected String readOaid() throws Exception {
        return OaidServiceBinder.bindAndCall(context, serviceIntent(), new OaidServiceBinder.BinderCall() {
            @Override
            public String call(IBinder binder) throws Exception {
                return request(binder);
            }
        });
    }
}
