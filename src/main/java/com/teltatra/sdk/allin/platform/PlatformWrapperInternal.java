/*
 * Runs the platform module. attachBaseContext builds the template list from sdk_list and gives it
 * to PlatformDistribution, which fills the account and pay slots. appOnCreate, init and the
 * activity callbacks go to every loaded template in list order. callFunction sends some calls to
 * PlatformWrapperExternal and the rest to the template in the right slot, then to a method found
 * by reflection, and answers through wrapperCallback when nothing can take the call. Before
 * attachBaseContext the list is empty: the lifecycle calls do nothing and init reports that the
 * module is not loaded.
 */
package com.teltatra.sdk.allin.platform;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The platform module behind PlatformWrapper: loads the channel templates named in the module's
 * sdk_list, hands them the lifecycle, and routes the game's calls either to PlatformWrapperExternal
 * (login, pay, logout, exit, role data…) or to a template (products, account queries, back key…).
 */
public class PlatformWrapperInternal {

    private static final String TAG = "PlatformWrapperInternal";
    /**
     * Used as the module name in callbacks and in the reflective invoke.
     */
    private static final String MODULE_NAME = "platform";

    /**
     * Answered when neither this module nor its template has the function called.
     */
    public static final int CODE_FUNC_NOT_FOUND = -2;

    /**
     * The distinct templates, in sdk_list order.
     */
    private final List<PlatformTemplate> mTemplates = new ArrayList<>();

    /**
     * Keeps repeated init calls from registering the heartbeat logout listener more than once.
     */
    private boolean mHeartbeatLogoutRegistered;

    private static class InstanceImpl {
        private static final PlatformWrapperInternal mInstance = new PlatformWrapperInternal();
    }

    public static PlatformWrapperInternal getInstance() {
        return InstanceImpl.mInstance;
    }

    private PlatformWrapperInternal() {
    }

    /**
     * @param config the module's entry of the module table: {"module_name","sdk_list":[{"sdk_id",
     *               "plugin_class_name"}]}; each template gets its own sdk_list item
     */
    public void attachBaseContext(Context context, String config) {
        // Cleared first, so a second attachBaseContext replaces the templates instead of adding to
        // them.
        mTemplates.clear();
        JSONObject moduleConfig = KwaiJSON.parseObject(config);
        JSONArray sdkList = moduleConfig == null ? null : moduleConfig.optJSONArray("sdk_list");
        // A config that fails to parse, or that lacks sdk_list or has it empty, still pushes the
        // empty list so PlatformDistribution clears both slots.
        if (sdkList == null || sdkList.length() == 0) {
            Flog.e(TAG, "platform module init failed, please check config file");
            PlatformDistribution.getInstance().setTemplates(mTemplates);
            return;
        }
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject sdkItem = sdkList.optJSONObject(i);
            String className = sdkItem == null ? "" : sdkItem.optString("plugin_class_name");
            PlatformTemplate template = null;
            if (ClassUtils.checkClass(className, PlatformTemplate.class)) {
                template = ClassUtils.getInstance(className, PlatformTemplate.class);
            }
            // A failed item is skipped and the later ones still load, which moves the slots: if
            // the first of two entries fails, the second becomes the only template and serves both
            // accounts and pay.
            if (template == null) {
                Flog.e(TAG, "load platform template fail for " + className);
                continue;
            }
            // Templates are singletons: one listed twice serves both slots but is set up once.
            if (mTemplates.contains(template)) {
                continue;
            }
            template.attachBaseContext(context, sdkItem.toString());
            mTemplates.add(template);
            Flog.d(TAG, "platform template loaded: " + className);
        }
        // With templates [A, B], A takes accounts and B pay; [A, A] becomes [A] and serves both;
        // with [A, B, C], C gets the lifecycle calls but no slot.
        PlatformDistribution.getInstance().setTemplates(mTemplates);
    }

    public void appOnCreate(Context context) {
        for (PlatformTemplate template : mTemplates) {
            template.appOnCreate(context);
        }
    }

    /**
     * Each template answers the init callback itself.
     */
    public void init() {
        // The listener is not registered on this path, so a later init that finds templates still
        // registers it.
        if (mTemplates.isEmpty()) {
            Flog.e(TAG, "init: no platform template loaded");
            PlatformCallback.getInstance().initCallback(BaseWrapperManager.CODE_MODULE_NOT_LOADED, "no platform template loaded");
            return;
        }
        for (PlatformTemplate template : mTemplates) {
            template.init();
        }
        // A heartbeat kick-out the player confirmed logs out as the game's logout does.
        if (mHeartbeatLogoutRegistered) {
            return;
        }
        // The flag is set before registering, so only one listener is ever added.
        mHeartbeatLogoutRegistered = true;
        KwaiEventBus.register(event -> {
            if ("received_heart_beat_logout".equals(event.tag())) {
                // An empty map is passed, so this logout goes down the same path as the game's own
                // logout call with no parameters.
                PlatformWrapperExternal.getInstance().logout(new HashMap<>());
            }
        });
    }

    public Object callFunction(String funcName, Map<String, Object> params) {
        // A non-null map is passed on as is, not copied, so templates see and may change the
        // caller's map.
        final Map<String, Object> parameters = params == null ? new HashMap<>() : params;
        if (funcName == null) {
            return null;
        }
        PlatformWrapperExternal external = PlatformWrapperExternal.getInstance();
        // These calls go to PlatformWrapperExternal before any check for templates, so they are
        // routed even when no template is loaded.
        switch (funcName) {
            case "login":
                external.login(parameters);
                return null;
            case "logout":
                external.logout(parameters);
                return null;
            case "pay":
                external.pay(parameters);
                return null;
            case "exit":
                external.exit(parameters);
                return null;
            case "setLang":
                external.setLang(parameters);
                return null;
            case "updateRoleData":
                external.updateRoleData(parameters);
                return null;
            case "enterGame":
                external.enterGame(parameters);
                return null;
            case "openUserCenter":
                external.openUserCenter(parameters);
                return null;
            default:
                break;
        }

        // The slots come from PlatformDistribution, not from mTemplates, so a template with no
        // slot is never reached from here.
        PlatformTemplate account = PlatformDistribution.getInstance().getAccountTemplate();
        PlatformTemplate pay = PlatformDistribution.getInstance().getPayTemplate();
        if (account == null || pay == null) {
            Flog.e(TAG, funcName + ": no platform template loaded");
            // The call is answered through the callback under its own name, and sync calls such as
            // onKeyDown get null back.
            BaseWrapperManager.getInstance().wrapperCallback(MODULE_NAME, funcName,
                    BaseWrapperManager.CODE_MODULE_NOT_LOADED, "no platform template loaded", null);
            return null;
        }
        switch (funcName) {
            case "getProductList":
                // Product lists go to the pay template; every other call in this switch goes to
                // the account template.
                pay.getProductList(parameters);
                return null;
            case "setUseAllinExitDialog":
                account.setUseAllinExitDialog(parameters);
                // The identity check means one template serving both slots gets the setting only
                // once.
                if (pay != account) {
                    pay.setUseAllinExitDialog(parameters);
                }
                return null;
            case "onKeyDown":
                // Sync queries return the template's value directly; the others return null and
                // answer later through their callbacks.
                return account.onKeyDown(parameters);
            case "hasLogout":
                return account.hasLogout(parameters);
            case "logoffAccount":
                account.logoffAccount(parameters);
                return null;
            case "hasUserCenter":
                return account.hasUserCenter(parameters);
            case "bindAccount":
                account.bindAccount(parameters);
                return null;
            case "unbindAccount":
                account.unbindAccount(parameters);
                return null;
            case "showAccountManager":
                account.showAccountManager(parameters);
                return null;
            case "hasHelpCenter":
                return account.hasHelpCenter(parameters);
            case "openHelpCenter":
                account.openHelpCenter(parameters);
                return null;
            case "createRole":
                account.createRole(parameters);
                return null;
            case "openStoreEnable":
                return account.openStoreEnable(parameters);
            case "openStore":
                account.openStore(parameters);
                return null;
            case "getAccountInfo":
                account.getAccountInfo(parameters);
                return null;
            case "getAccountInfoSync":
                return account.getAccountInfoSync(parameters);
            case "isSupportAppReview":
                return account.isSupportAppReview(parameters);
            default:
                break;
        }
        // A channel's own function: a public method of that name taking a Map.
        if (hasFunction(account, funcName)) {
            // Only the account template is searched, so a function that only the pay template
            // defines ends up as not found.
            return ClassUtils.invoke(account, MODULE_NAME, funcName, parameters);
        }
        Flog.e(TAG, "platform has no function " + funcName);
        // The game gets code -2 under the called name, and the caller gets null.
        BaseWrapperManager.getInstance().wrapperCallback(MODULE_NAME, funcName, CODE_FUNC_NOT_FOUND,
                "function " + funcName + " not found", null);
        return null;
    }

    private static boolean hasFunction(Object template, String funcName) {
        try {
            // getMethod finds public methods, inherited ones included, whose single parameter is
            // declared as exactly Map; a method taking a HashMap does not match.
            Method method = template.getClass().getMethod(funcName, Map.class);
            return method != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Each activity callback goes to every loaded template in sdk_list order, a template with no
     * slot included, and does nothing while the list is empty.
     */
    public void onStart() {
        for (PlatformTemplate template : mTemplates) {
            template.onStart();
        }
    }

    public void onResume() {
        for (PlatformTemplate template : mTemplates) {
            template.onResume();
        }
    }

    public void onPause() {
        for (PlatformTemplate template : mTemplates) {
            template.onPause();
        }
    }

    public void onStop() {
        for (PlatformTemplate template : mTemplates) {
            template.onStop();
        }
    }

    public void onRestart() {
        for (PlatformTemplate template : mTemplates) {
            template.onRestart();
        }
    }

    public void onNewIntent(Intent intent) {
        for (PlatformTemplate template : mTemplates) {
            template.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PlatformTemplate template : mTemplates) {
            template.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (PlatformTemplate template : mTemplates) {
            template.onConfigurationChanged(newConfig);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PlatformTemplate template : mTemplates) {
            template.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onDestroy() {
        // Templates stay in the list after onDestroy; only the next attachBaseContext empties it.
        for (PlatformTemplate template : mTemplates) {
            template.onDestroy();
        }
    }
}
