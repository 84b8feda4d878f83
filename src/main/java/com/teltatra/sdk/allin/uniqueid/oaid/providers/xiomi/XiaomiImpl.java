/*
 * Reads the OAID from the system's id provider class by reflection instead of binding a service.
 * supported() only checks that the class loads; doHandle loads it again, builds it with its
 * no-argument constructor, calls getOAID with the application context kept at construction, and
 * answers through OaidServiceBinder.answer, so a null or empty id becomes a failure.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.xiomi;

import android.content.Context;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;

import java.lang.reflect.Method;

/**
 * Xiaomi / MIUI / Black Shark: the system's id provider class com.android.id.impl.IdProviderImpl,
 * whose getOAID(Context) is called by reflection.
 */
public class XiaomiImpl implements IOaidHandle {

    private static final String VENDOR = "xiaomi";
    private static final String CLASS_NAME = "com.android.id.impl.IdProviderImpl";

    private final Context context;

    public XiaomiImpl(Context context) {
        this.context = OaidServiceBinder.appContext(context);
    }

    @Override
    public boolean supported() {
        try {
            Class.forName(CLASS_NAME);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void doHandle(final IOaidGetter getter) {
        if (getter == null) {
            return;
        }
        try {
            Class<?> clazz = Class.forName(CLASS_NAME);
            Object provider = clazz.getDeclaredConstructor().newInstance();
            Method method = clazz.getMethod("getOAID", Context.class);
            Object oaid = method.invoke(provider, context);
            // A null result is passed on as null, which answer reports as "xiaomi: empty oaid".
            OaidServiceBinder.answer(getter, VENDOR, oaid == null ? null : oaid.toString());
        } catch (ClassNotFoundException e) {
            getter.onOaidGetFailed(VENDOR + ": id provider not found");
        } catch (Throwable e) {
            OaidServiceBinder.fail(getter, VENDOR, e);
        }
    }
}
