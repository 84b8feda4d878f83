/*
 * Reads an OAID by reflection from the KeyguardManager system service: supported calls its
 * isSupported method and doHandle calls its obtainOaid method, passing the string form of the
 * result to the IOaidGetter. Both depend on the service's runtime class declaring those methods;
 * when it does not, supported returns false and doHandle reports a failure.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.coosea;

import android.app.KeyguardManager;
import android.content.Context;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * coosea平台
 *
 */
public class CooseaImpl implements IOaidHandle {

    private final Context context;
    /**
     * Fetched once in the constructor and used by both methods.
     */
    private final KeyguardManager keyguardManager;

    public CooseaImpl(Context context) {
        this.context = context;
        keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Override
    public boolean supported() {
        if (context == null) return false;
        if (keyguardManager == null) return false;
        try {
            // getDeclaredMethod sees only methods declared on the service's own runtime class, not
            // inherited ones; a missing method, a null result through requireNonNull, or any
            // invoke error all end as false.
            Method method = keyguardManager.getClass().getDeclaredMethod("isSupported");
            return Objects.requireNonNull((Boolean) method.invoke(keyguardManager));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void doHandle(final IOaidGetter helperListener) {
        // With a null context or listener it returns without any callback, so a caller waiting on
        // the listener hears nothing.
        if (context == null) return;
        if (helperListener == null) return;

        if (keyguardManager == null) {
            helperListener.onOaidGetFailed("KeyguardManager not found");
            return;
        }
        try {
            Method method = keyguardManager.getClass().getDeclaredMethod("obtainOaid");
            Object object = method.invoke(keyguardManager);
            // Any non-null result counts as success through toString, even an empty one.
            if (object != null) {
                helperListener.onOaidGetSuccess(object.toString());
            } else {
                helperListener.onOaidGetFailed("OAID obtain failed");
            }
        } catch (Throwable e) {
            // The message may be null, as for an InvocationTargetException wrapping the real
            // error, so the listener can get a null reason.
            helperListener.onOaidGetFailed(e.getMessage());
        }
    }
}
