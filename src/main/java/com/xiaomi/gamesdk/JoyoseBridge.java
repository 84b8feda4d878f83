/*
 * Reaches the system booster manager by loading its class by name and calling its static methods
 * through reflection. A missing class or method turns into a caught exception. Failures are
 * logged: oneway calls return nothing, sync calls return null, and register or unregister return
 * false. Method and GameEvent hold the integer codes passed as the first argument.
 */
package com.xiaomi.gamesdk;

import android.util.Log;

import com.xiaomi.joyose.IMiGameBoosterCallback;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JoyoseBridge {

    private static final String BOOSTER_CALSS_NAME = "com.xiaomi.joyose.MiPlatformAppBoosterManager";

    /**
     * Fire-and-forget call: any failure, including a missing class, is only logged with its type
     * code.
     */
    public static void callOnewayRemote(int type, String param) {
        try {
            invokeReflective(Class.forName(BOOSTER_CALSS_NAME),
                    "MiPlatformBoosterForOneway",
                    new Class<?>[] { int.class, String.class },
                    type, param);
        } catch (Exception e) {
            Log.e("GameHelper", "call remote oneway function failed[" + type + "]!");
        }
    }

    public static String callSyncRemote(int type, String param) {
        String result = null;

        try {
            // Any failure leaves result null, so callers must handle null.
            result = invokeReflective(Class.forName(BOOSTER_CALSS_NAME),
                    "MiPlatformBoosterForSync",
                    new Class<?>[] { int.class, String.class },
                    type, param);
        } catch (Exception e) {
            Log.e("GameHelper", "call remote sync function failed[" + type + "]!");
        }
        return result;
    }

    public static boolean registerRemoteListener(int event, IMiGameBoosterCallback cb) {
        boolean result = false;

        try {
            invokeReflective(Class.forName(BOOSTER_CALSS_NAME),
                    "registerMiPlatformBoosterListener",
                    new Class<?>[] { int.class, IMiGameBoosterCallback.class },
                    event, cb);
            // True only means the call did not throw. The target's own return value is ignored.
            result = true;
        } catch (Exception e) {
            Log.e("GameHelper", "call remote register function failed[" + event + "]!");
        }
        return result;
    }

    public static boolean unregisterRemoteListener(IMiGameBoosterCallback cb) {
        boolean result = false;

        try {
            invokeReflective(Class.forName(BOOSTER_CALSS_NAME),
                    "unRegisterMiPlatformBoosterListener",
                    new Class<?>[] { IMiGameBoosterCallback.class },
                    cb);
            result = true;
        } catch (Exception e) {
            Log.e("GameHelper", "call remote unregister function failed!");
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeReflective(Class<?> clazz,
                                         String func,
                                         Class<?>[] paramTypes,
                                         Object... params)
                throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getDeclaredMethod looks only at this exact class, including non-public methods.
        // setAccessible lifts the access check. Invoking with a null receiver works only for
        // static methods.
        java.lang.reflect.Method method = clazz.getDeclaredMethod(func, paramTypes);
        method.setAccessible(true);
        return (T) method.invoke(null, params);
    }

    public static boolean isCloudConfigEnabled() {
        boolean result = false;
        // Returns the reply's result field. For example, {"result":true} gives true, while {}, a
        // null reply or bad JSON gives false.
        String info = callSyncRemote(Method.QueryCloudControlStatus, null);
        if (info != null) {
            try {
                JSONObject jsonObj = new JSONObject(info);
                return jsonObj.optBoolean("result", false);
            } catch (JSONException e) {
                // malformed config is reported like a missing one below
            }
        }
        Log.e("GameHelper", "the cloud config is null");
        return result;
    }

    /**
     * Request codes. Values up to 21 go through the oneway call, and 1001 upward through the sync
     * call.
     */
    static final class Method {
        static final int UpdateGameInfo = 1;
        static final int SetGameLoading = 3;
        static final int SetGameUpdating = 4;
        static final int SetBattleStart = 5;
        static final int SetLaunchCompleted = 6;

        static final int ApplyCPU = 11;
        static final int ApplyGPU = 12;
        static final int ApplyDDR = 13;
        static final int ApplyIO = 14;
        static final int ApplyMobileNetwork = 15;
        static final int ApplyWifiNetwork = 16;

        static final int TagThread = 17;
        static final int BoostGame = 18;
        static final int BoostGameWithStop = 19;

        static final int SetLightSceneStart = 20;
        static final int SetHeavySceneStart = 21;

        static final int QueryCloudControlStatus = 1001;
        static final int QueryDeviceId = 1002;
        static final int QueryMobileNetwork = 1004;
        static final int QueryJoyoseVersion = 1005;
        static final int QueryGameMode = 1010;
        static final int QuerySystemInfo = 1011;
    }

    static final class GameEvent {
        /**
         * Used both as a key in the dispatcher's listener map and as a bit in its event mask.
         */
        static final int Thermal = 1;
    }
}
