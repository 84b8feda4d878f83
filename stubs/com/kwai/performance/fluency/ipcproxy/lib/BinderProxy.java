// Stand-in for the maker's IPC proxy library (com.kwai.performance.fluency.ipcproxy), not served:
// it caches system-service answers to save binder calls. This stand-in asks the TelephonyManager
// of GlobalConfig.CONTEXT each time.
package com.kwai.performance.fluency.ipcproxy.lib;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.velbeno.utility.GlobalConfig;

/**
 * TelephonyManager queries without a Context argument. Without a context, a telephony service or
 * on a system error each answers null.
 */
public final class BinderProxy {

    private BinderProxy() {
    }

    public static String getSimOperator() {
        TelephonyManager manager = telephony();
        try {
            return manager == null ? null : manager.getSimOperator();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getSimOperatorName() {
        TelephonyManager manager = telephony();
        try {
            return manager == null ? null : manager.getSimOperatorName();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getNetworkOperator() {
        TelephonyManager manager = telephony();
        try {
            return manager == null ? null : manager.getNetworkOperator();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static TelephonyManager telephony() {
        Context context = GlobalConfig.CONTEXT;
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
