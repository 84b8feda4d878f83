package com.xiaomi.gamesdk;

import android.util.Log;

import com.xiaomi.gamesdk.listener.ThermalChangedListener;
import com.xiaomi.gamesdk.util.SystemPropertyUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for game hints to the system booster. Every method except getSdkVersion does
 * nothing, or returns -1 or null, when isSystemSupported is false.
 */
public class GameHelper {

    private static final String TAG = "GameHelper";

    public static volatile GameHelper sInstance;

    public static boolean systemSupported = false;
    public static boolean gameSupported;

    public BoosterCallbackDispatcher boosterDispatcher;

    private static final String SDK_VERSION = "1.06";

    /**
     * Resets systemSupported so the property check runs again. Also queries the cloud config,
     * which is a synchronous remote call made while constructing.
     */
    public GameHelper() {
        systemSupported = false;
        gameSupported = JoyoseBridge.isCloudConfigEnabled();
        boosterDispatcher = BoosterCallbackDispatcher.getInstance();
    }

    /**
     * Lazily created single instance. The first call runs the constructor, including its remote
     * cloud-config query.
     */
    public static GameHelper getInstance() {
        if (sInstance == null) {
            synchronized (GameHelper.class) {
                if (sInstance == null) {
                    sInstance = new GameHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only a positive result is cached. On a system without the properties, the three property
     * reads repeat on every public call.
     */
    public final boolean isSystemSupported() {
        if (systemSupported) {
            return true;
        }

        // Any of the MIUI system properties marks a supported system
        if (SystemPropertyUtil.get("ro.miui.ui.version.code", null) != null
                || SystemPropertyUtil.get("ro.miui.ui.version.name", null) != null
                || SystemPropertyUtil.get("ro.miui.internal.storage", null) != null) {
            systemSupported = true;
        } else {
            Log.e(TAG, "the system dont support the game sdk");
            systemSupported = false;
        }
        return systemSupported;
    }

    /**
     * Update game info
     * @param info Game info, must not be empty
     */
    public void updateGameInfo(String info) {
        if (!isSystemSupported()) return;
        // An empty string is rejected here and never sent to the booster.
        if (info.length() == 0) {
            Log.e(TAG, "the game info cant be empty");
            return;
        }

        JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.UpdateGameInfo, info);
    }

    /**
     * Get current game mode
     * @return current game mode, or -1 if it cannot be read
     */
    public int getGameMode() {
        // Gives -1 both on an unsupported system and on a reply that is not an integer. A null
        // reply also ends here, because Integer.parseInt(null) throws NumberFormatException.
        if (!isSystemSupported()) return -1;
        int mode = -1;
        try {
            String modeStr = JoyoseBridge.callSyncRemote(JoyoseBridge.Method.QueryGameMode, null);
            mode = Integer.parseInt(modeStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, "get game mode failed.");
        }
        return mode;
    }

    /**
     * Check if current game is supported by the cloud config
     * @return is supported game or not
     */
    public boolean isSupportedGame() {
        // Recomputed on every call, so the gameSupported field reflects the latest cloud config
        // instead of the value read in the constructor.
        gameSupported = isSystemSupported() && JoyoseBridge.isCloudConfigEnabled();
        return gameSupported;
    }

    /**
     * Register thermal changed listener
     * @param listener ThermalChangedListener callback listener to receive thermal level.
     */
    public void registerThermalChangedListener(ThermalChangedListener listener) {
        if (!isSystemSupported()) return;
        // False covers a rejected event or listener type and a failed remote registration; the
        // caller only gets this log line.
        if (!boosterDispatcher.registerListener(JoyoseBridge.GameEvent.Thermal, listener)) {
            Log.e(TAG, "register thermal changed listener failed!");
        }
    }

    /**
     * Unregister a thermal changed listener
     * @param listener the thermal changed listener you wanna unregister
     */
    public void unregisterThermalChangedListener(ThermalChangedListener listener) {
        if (!isSystemSupported()) return;
        if (!boosterDispatcher.unregisterListener(JoyoseBridge.GameEvent.Thermal, listener)) {
            Log.e(TAG, "unregister thermal changed listener failed!");
        }
    }

    /**
     * Application need to hint launch loading start
     */
    public void gameLoading(boolean on) {
        if (!isSystemSupported()) return;
        // Boolean hints travel as the plain strings "true" or "false", not as JSON.
        JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.SetGameLoading, on ? "true" : "false");
    }

    /**
     * Application need to hint launch completed
     */
    public void launchCompleted() {
        if (!isSystemSupported()) return;
        // This hint carries no payload.
        JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.SetLaunchCompleted, (String) null);
    }

    /**
     * Application need to hint game updating start
     */
    public void gameUpdating(boolean on) {
        if (!isSystemSupported()) return;
        JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.SetGameUpdating, on ? "true" : "false");
    }

    /**
     * Application need to hint battle start
     * @param started True: battle start, false: battle end
     */
    public void battleStart(boolean started) {
        if (!isSystemSupported()) return;
        JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.SetBattleStart, started ? "true" : "false");
    }

    /**
     * Application need to hint a heavy scene
     * @param started True: scene start, false: scene end
     * @param timeoutMs timeout sent along with the hint
     */
    public void heavyScene(boolean started, int timeoutMs) {
        if (!isSystemSupported()) return;
        // The payload has keys start and timeout; heavyScene(true, 3000) sends start=true and
        // timeout=3000.
        JSONObject params = new JSONObject();
        try {
            params.put("start", started);
            params.put("timeout", timeoutMs);
            JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.SetHeavySceneStart, params.toString());
        } catch (JSONException e) {
            Log.e(TAG, "hint heavy scene failed");
        }
    }

    /**
     * Application need to hint a light scene
     * @param started True: scene start, false: scene end
     * @param timeoutMs timeout sent along with the hint
     */
    public void lightScene(boolean started, int timeoutMs) {
        if (!isSystemSupported()) return;
        JSONObject params = new JSONObject();
        try {
            params.put("start", started);
            params.put("timeout", timeoutMs);
            JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.SetLightSceneStart, params.toString());
        } catch (JSONException e) {
            Log.e(TAG, "hint light scene failed");
        }
    }

    /**
     * Tag app or thread tid
     * @param tid target thread id
     * @param hardware hardware want to boost
     * @param level to what degree the boost operation should work
     */
    public void tagThread(int tid, HardwareEnum hardware, LevelEnum level) {
        if (!isSystemSupported()) return;
        JSONObject params = new JSONObject();
        try {
            // Enums are sent by numeric value: tagThread(1234, GPU, LEVEL_HIGH) sends tid 1234,
            // hardware 2, level 2.
            params.put("tid", tid);
            params.put("hardware", hardware.getValue());
            params.put("level", level.getValue());
            JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.TagThread, params.toString());
        } catch (JSONException e) {
            Log.e(TAG, "tag thread failed");
        }
    }

    /**
     * Boost hardware
     * @param hardware hard ware want to boost
     * @param level to what degree the boost operation should work
     * @param timeout timeout sent along with the request
     */
    public void boostGame(HardwareEnum hardware, LevelEnum level, int timeout) {
        if (!isSystemSupported()) return;
        JSONObject params = new JSONObject();
        try {
            params.put("hardware", hardware.getValue());
            params.put("level", level.getValue());
            // boostGame(CPU, LEVEL_MID, 500) sends hardware 1, level 1, timeout 500.
            params.put("timeout", timeout);
            JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.BoostGame, params.toString());
        } catch (JSONException e) {
            Log.e(TAG, "boost game failed");
        }
    }

    /**
     * Stop boosting hardware
     * @param hardware target hardware
     */
    public void stopBoostGame(HardwareEnum hardware) {
        if (!isSystemSupported()) return;
        JSONObject params = new JSONObject();
        try {
            // Only the hardware value is sent; level and timeout are not repeated.
            params.put("hardware", hardware.getValue());
            JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.BoostGameWithStop, params.toString());
        } catch (JSONException e) {
            Log.e(TAG, "stop boost game failed");
        }
    }

    /**
     * Apply extra hardware resources
     * @param hardware target hardware to apply
     * @param params to apply params
     */
    public void applyHardwareResource(HardwareEnum hardware, String params) {
        if (!isSystemSupported()) return;
        // params is forwarded as given without parsing; only the empty string is refused.
        if (params.length() == 0) {
            Log.e(TAG, "the json cant be empty");
            return;
        }

        // Each hardware has its own method id, and MEM maps to ApplyDDR. All current constants
        // have a case; a new constant would hit default and send nothing.
        switch (hardware) {
            case CPU:
                JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.ApplyCPU, params);
                break;
            case MEM: // DDR
                JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.ApplyDDR, params);
                break;
            case GPU:
                JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.ApplyGPU, params);
                break;
            case IO:
                JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.ApplyIO, params);
                break;
            case MOBILE:
                JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.ApplyMobileNetwork, params);
                break;
            case WIFI:
                JoyoseBridge.callOnewayRemote(JoyoseBridge.Method.ApplyWifiNetwork, params);
                break;
            default:
                break;
        }
    }

    /**
     * Query network information
     * @return Mobile network info
     */
    public String queryMobileNetwork() {
        // Any failure yields null, the same as on an unsupported system.
        if (!isSystemSupported()) return null;
        String params = null;
        try {
            params = JoyoseBridge.callSyncRemote(JoyoseBridge.Method.QueryMobileNetwork, null);
        } catch (Exception e) {
            // do nothing
        }
        return params;
    }

    /**
     * Query system info
     * @return System info in string
     */
    public String querySystemInfo(int system) {
        // Null on an unsupported system or when the bridge call fails; callSyncRemote logs the
        // failure and returns null instead of throwing.
        if (!isSystemSupported()) return null;
        String params;
        params = JoyoseBridge.callSyncRemote(JoyoseBridge.Method.QuerySystemInfo, "{\"system\":" + system + "}");
        return params;
    }

    /**
     * Query device id
     * @return device id
     */
    public String queryDeviceId() {
        if (!isSystemSupported()) return null;
        String params = null;
        try {
            params = JoyoseBridge.callSyncRemote(JoyoseBridge.Method.QueryDeviceId, null);
        } catch (Exception e) {
            // do nothing
        }
        return params;
    }

    /**
     * Get joyose version
     * @return joyose version string
     */
    public String getJoyoseVersion() {
        // Null on an unsupported system or when the bridge call fails.
        if (!isSystemSupported()) return null;
        String version;
        version = JoyoseBridge.callSyncRemote(JoyoseBridge.Method.QueryJoyoseVersion, null);
        return version;
    }

    /**
     * Get SDK version
     * @return SDK version string
     */
    public String getSdkVersion() {
        // Needs no system support and makes no remote call.
        return SDK_VERSION;
    }
}
