// Stand-in for the APM SDK's native helper (com.valneria.apm.jni.TApmNativeHelper), JNI code that
// is not served: it takes the Wi-Fi data the scanners collect. Here each post is written to
// logcat (tag "TApmNativeHelper"), where a run or a test can read it.
package com.valneria.apm.jni;

import android.util.Log;

/**
 * Receives the Wi-Fi scanners' results.
 */
public final class TApmNativeHelper {

    private static final String TAG = "TApmNativeHelper";

    private TApmNativeHelper() {
    }

    /**
     * @param hosts hosts found in the neighbor table after a subnet scan
     */
    public static void postWifiHosts(int hosts) {
        Log.i(TAG, "postWifiHosts hosts=" + hosts);
    }

    /**
     * @param band WifiConnection.Band ordinal
     * @param widthMhz channel width, -1 when unknown
     * @param interferences other access points on overlapping channels
     */
    public static void postWifiInfo(String gateway, int band, int linkSpeed, int rssi, int widthMhz,
            int interferences) {
        Log.i(TAG, "postWifiInfo gateway=" + gateway + " band=" + band + " linkSpeed=" + linkSpeed
                + " rssi=" + rssi + " width=" + widthMhz + " interferences=" + interferences);
    }
}
