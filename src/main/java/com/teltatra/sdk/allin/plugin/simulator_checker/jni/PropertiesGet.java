package com.teltatra.sdk.allin.plugin.simulator_checker.jni;

import android.annotation.SuppressLint;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (ro.kernel.qemu, ro.product.model, …) for the emulator check.
 * The native reader this package was named for is not part of the app, so the value comes from
 * android.os.SystemProperties.get through reflection; "" when the property is unset or cannot be
 * read.
 */
public class PropertiesGet {
    private static final String TAG = "SimulatorChecker";

    private static volatile Method sGetMethod;

    public static String getString(String propName) {
        if (propName == null) {
            return "";
        }
        try {
            String value = (String) getMethod().invoke(null, propName);
            return value == null ? "" : value;
        } catch (Exception e) {
            Flog.d(TAG, "read property " + propName + " failed: " + e.getMessage());
            return "";
        }
    }

    @SuppressLint("PrivateApi")
    private static Method getMethod() throws ClassNotFoundException, NoSuchMethodException {
        Method method = sGetMethod;
        if (method == null) {
            method = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            sGetMethod = method;
        }
        return method;
    }
}
