// Stand-in for Xiaomi's Joyose booster service (com.xiaomi.joyose.MiPlatformAppBoosterManager),
// part of MIUI's system that exists only on Xiaomi phones and is not served. GameHelper's
// JoyoseBridge reaches it by reflection under these names. This stand-in takes the hints and
// writes them to logcat (tag "MiPlatformAppBoosterManager"), keeps the registered callbacks, and
// answers the queries plainly: the game is in the cloud config, game mode 0 (normal), version
// "stand-in", empty network and system info, and no device id.
package com.xiaomi.joyose;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The booster's static entry points.
 */
public final class MiPlatformAppBoosterManager {

    private static final String TAG = "MiPlatformAppBoosterManager";

    private static final Map<IMiGameBoosterCallback, Integer> CALLBACKS = new ConcurrentHashMap<>();

    private MiPlatformAppBoosterManager() {
    }

    public static void MiPlatformBoosterForOneway(int type, String param) {
        Log.i(TAG, "oneway " + type + " " + param);
    }

    public static String MiPlatformBoosterForSync(int type, String param) {
        Log.i(TAG, "sync " + type + " " + param);
        switch (type) {
            case 1001: // cloud control status
                return "{\"result\":true}";
            case 1005: // joyose version
                return "stand-in";
            case 1004: // mobile network
            case 1011: // system info
                return "{}";
            case 1010: // game mode
                return "0";
            default: // 1002 device id and unknown queries
                return null;
        }
    }

    /**
     * A later registration of the same callback replaces its event mask.
     */
    public static void registerMiPlatformBoosterListener(int eventMask, IMiGameBoosterCallback callback) {
        if (callback != null) {
            CALLBACKS.put(callback, eventMask);
            Log.i(TAG, "register mask " + eventMask);
        }
    }

    public static void unRegisterMiPlatformBoosterListener(IMiGameBoosterCallback callback) {
        if (callback != null) {
            CALLBACKS.remove(callback);
            Log.i(TAG, "unregister");
        }
    }
}
