/*
 * Loads and drives the SDK's modules as one process-wide instance. attachBaseContext sorts the
 * module table by module_priority, creates each module_class_name as a BaseCoreWrapper and keeps
 * the successes in mWrappers. The insertion order of mWrappers then fixes the order of every later
 * broadcast: appOnCreate, init and the lifecycle hooks. init starts a privacy wrapper first and
 * the other modules after its answer. call dispatches by module name, and wrapperCallback packs
 * results as JSON for the game's OnWrapperListener.
 */
package com.teltatra.sdk.allin.core.wrapper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.wrapper.privacy.PrivacyBaseWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates each module's wrapper from the module table (WrapperConfigInternal) by class name,
 * routes the game's calls to them by module_name, hands them the game activity's lifecycle and
 * turns their results into callbacks to the game.
 */
public class BaseWrapperManager {

    private static final String TAG = "BaseWrapperManager";

    /**
     * Answered when a call names a module that is not loaded.
     */
    public static final int CODE_MODULE_NOT_LOADED = -1;

    /**
     * module_name → wrapper, higher module_priority first.
     */
    private final LinkedHashMap<String, BaseCoreWrapper> mWrappers = new LinkedHashMap<>();

    /**
     * Set by init; wrapperCallback drops results while it is null, including a not-loaded answer
     * from call before init.
     */
    private OnWrapperListener mWrapperListener;

    /**
     * Makes initModules run its loop at most once, even if the privacy wrapper reports onNext more
     * than once or init is called again.
     */
    private boolean mModulesInit = false;

    /**
     * Holder idiom: the instance is created on the first getInstance, and JVM class initialisation
     * makes that creation thread-safe.
     */
    private static class InstanceImpl {
        private static final BaseWrapperManager mInstance = new BaseWrapperManager();
    }

    private BaseWrapperManager() {
    }

    public static BaseWrapperManager getInstance() {
        return InstanceImpl.mInstance;
    }

    public void attachBaseContext(Application application, Context baseContext) {
        // The values are copied into a new list so they can be sorted by priority.
        List<JSONObject> modules = new ArrayList<>(WrapperConfigInternal.getInstance().getWrapperConfig(baseContext).values());
        // Stable sort: equal priorities keep the table's order.
        modules.sort((a, b) -> Integer.compare(b.optInt("module_priority"), a.optInt("module_priority")));
        for (JSONObject module : modules) {
            // optString gives "" for a missing key. A later module with the same name replaces the
            // earlier wrapper in mWrappers but keeps the earlier one's position.
            String moduleName = module.optString("module_name");
            String className = module.optString("module_class_name");
            BaseCoreWrapper wrapper = null;
            // When the class check fails or getInstance yields null, the module is skipped with a
            // log, and later calls to it get CODE_MODULE_NOT_LOADED.
            if (ClassUtils.checkClass(className, BaseCoreWrapper.class)) {
                wrapper = ClassUtils.getInstance(className, BaseCoreWrapper.class);
            }
            if (wrapper == null) {
                Flog.e(TAG, "module " + moduleName + " is not loaded: " + className);
                continue;
            }
            // The wrapper receives its own table entry re-serialised as JSON text, which becomes
            // its mConfig.
            wrapper.attachBaseContext(application, baseContext, module.toString());
            mWrappers.put(moduleName, wrapper);
            Flog.d(TAG, "module " + moduleName + " loaded: " + className);
        }
    }

    public void appOnCreate(Context context) {
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.appOnCreate(context);
        }
    }

    /**
     * The privacy module is initialised first; the other modules once the player has answered it.
     */
    public void init(Map<String, String> params, OnWrapperListener listener) {
        mWrapperListener = listener;
        // A null params becomes an empty map, so each module's init receives a non-null map.
        final Map<String, String> initParams = params == null ? new HashMap<>() : params;
        PrivacyBaseWrapper privacyWrapper = null;
        // Only the first PrivacyBaseWrapper in priority order is initialised here; initModules
        // skips every privacy wrapper.
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            if (wrapper instanceof PrivacyBaseWrapper) {
                privacyWrapper = (PrivacyBaseWrapper) wrapper;
                break;
            }
        }
        if (privacyWrapper == null) {
            initModules(initParams);
            return;
        }
        // The other modules start whatever the player answers: isAgree is only logged, so a
        // refusal still runs initModules.
        privacyWrapper.init(initParams, isAgree -> {
            Flog.d(TAG, "privacy answered, isAgree: " + isAgree);
            initModules(initParams);
        });
    }

    private void initModules(Map<String, String> params) {
        if (mModulesInit) {
            return;
        }
        mModulesInit = true;
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            if (!(wrapper instanceof PrivacyBaseWrapper)) {
                wrapper.init(params, mWrapperListener);
            }
        }
    }

    public BaseCoreWrapper getWrapper(String wrapperName) {
        return mWrappers.get(wrapperName);
    }

    /**
     * An unknown name answers through wrapperCallback with CODE_MODULE_NOT_LOADED and returns
     * null. Otherwise the wrapper's own return value is passed back unchanged.
     */
    public Object call(String wrapperName, String funcName, Map<String, Object> params) {
        BaseCoreWrapper wrapper = mWrappers.get(wrapperName);
        if (wrapper == null) {
            Flog.e(TAG, "call " + wrapperName + "." + funcName + ": module is not loaded");
            wrapperCallback(wrapperName, funcName, CODE_MODULE_NOT_LOADED, "module " + wrapperName + " is not loaded", null);
            return null;
        }
        return wrapper.callFunction(funcName, params);
    }

    /**
     * Sends a module's result to the game as {"code":…, "msg":…, "data":…}.
     */
    public void wrapperCallback(String wrapperName, String funcName, int code, String msg, JSONObject data) {
        // A null msg becomes "" and a null data becomes {}. For example, a call to an unloaded
        // module x is sent as {"code":-1,"msg":"module x is not loaded","data":{}}.
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg == null ? "" : msg);
            result.put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            Flog.e(TAG, "wrapperCallback: " + e.getMessage());
        }
        Flog.d(TAG, "wrapperCallback " + wrapperName + "." + funcName + ": " + result);
        if (mWrapperListener != null) {
            // The result reaches the game as a string, on whichever thread called wrapperCallback,
            // for example the dns module's executor thread.
            mWrapperListener.callback(wrapperName, funcName, result.toString());
        }
    }

    public void onStart() {
        // Lifecycle events reach modules in mWrappers order, that is, highest module_priority
        // first.
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.onStart();
        }
    }

    public void onResume() {
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.onResume();
        }
    }

    public void onPause() {
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.onPause();
        }
    }

    public void onStop() {
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.onStop();
        }
    }

    public void onRestart() {
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.onRestart();
        }
    }

    public void onNewIntent(Intent intent) {
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.onConfigurationChanged(configuration);
        }
    }

    public void onDestroy() {
        for (BaseCoreWrapper wrapper : mWrappers.values()) {
            wrapper.onDestroy();
        }
    }

    /**
     * The key goes to the platform module's onKeyDown {keyCode}; handled when it answers true.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only a module registered as "platform" sees keys. Its callFunction must return
        // Boolean.TRUE for the key to count as handled; any other result, including null, means
        // not handled.
        BaseCoreWrapper platform = mWrappers.get("platform");
        if (platform == null) {
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("keyCode", keyCode);
        params.put("keyEvent", keyEvent);
        return Boolean.TRUE.equals(platform.callFunction("onKeyDown", params));
    }
}
