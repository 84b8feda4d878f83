/*
 * Runs the commonComp module as one shared instance. attachBaseContext reads sdk_list from the
 * module config, builds each listed plugin_class_name as a CommonCompTemplate, and keeps the
 * results in mCompList in list order. appOnCreate and init then pass those lifecycle steps to
 * every loaded component. callFunction sends a game call to the first component with a public
 * method of that name taking a Map; if there is none, it answers the game with
 * CODE_FUNC_NOT_FOUND.
 */
package com.teltatra.sdk.allin.common_comp;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The commonComp module: loads each component of its sdk_list and sends a call to the component
 * that has a public method of that name taking a Map.
 */
public class CommonCompWrapper extends BaseCoreWrapper {

    private static final String TAG = "CommonCompWrapper";
    private static final String MODULE_NAME = "commonComp";

    /**
     * Answered when no component has the function called.
     */
    public static final int CODE_FUNC_NOT_FOUND = -2;

    private static final CommonCompWrapper sInstance = new CommonCompWrapper();

    /**
     * Filled only by attachBaseContext, in sdk_list order; that order decides which component wins
     * when two expose the same function name.
     */
    private final List<WrapperLifecycleTemplate> mCompList = new ArrayList<>();

    public static CommonCompWrapper getInstance() {
        return sInstance;
    }

    private CommonCompWrapper() {
    }

    @Override
    public void attachBaseContext(Application application, Context context, String config) {
        super.attachBaseContext(application, context, config);
        JSONObject moduleConfig = KwaiJSON.parseObject(config);
        // A config that does not parse or lacks sdk_list leaves the list empty, so every later
        // callFunction answers CODE_FUNC_NOT_FOUND.
        JSONArray sdkList = moduleConfig == null ? null : moduleConfig.optJSONArray("sdk_list");
        if (sdkList == null) {
            Flog.e(TAG, "commonComp module init failed, please check config file");
            return;
        }
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject item = sdkList.optJSONObject(i);
            String className = item == null ? "" : item.optString("plugin_class_name");
            CommonCompTemplate comp = null;
            // The class is checked before it is built. A failed check or build leaves comp null,
            // so that entry is logged and skipped while the rest still load.
            if (ClassUtils.checkClass(className, CommonCompTemplate.class)) {
                comp = ClassUtils.getInstance(className, CommonCompTemplate.class);
            }
            if (comp == null) {
                Flog.e(TAG, "load comp fail for " + className);
                continue;
            }
            comp.attachBaseContext(context, item.optString("sdk_id"));
            mCompList.add(comp);
        }
    }

    @Override
    public void appOnCreate(Context context) {
        super.appOnCreate(context);
        // The cast holds because attachBaseContext adds only CommonCompTemplate instances to
        // mCompList.
        for (WrapperLifecycleTemplate comp : mCompList) {
            ((CommonCompTemplate) comp).appOnCreate(context);
        }
    }

    @Override
    public void init(Map<String, String> params, OnWrapperListener listener) {
        super.init(params, listener);
        for (WrapperLifecycleTemplate comp : mCompList) {
            ((CommonCompTemplate) comp).init();
        }
    }

    @Override
    public WrapperLifecycleTemplate getWrapperLifecycleTemplate() {
        // Null: there is no single template; the components are exposed through getImplList, the
        // same list callFunction searches.
        return null;
    }

    @Override
    public List<WrapperLifecycleTemplate> getImplList() {
        return mCompList;
    }

    @Override
    public String getWrapperName() {
        return getClass().getName();
    }

    @Override
    public String getWrapperVersion() {
        return "3.6.0";
    }

    @Override
    public Object callFunction(String funcName, Map<String, Object> params) {
        // First match wins: with sdk_list [A, B] and both declaring a public foo(Map), a call to
        // foo reaches A.
        for (WrapperLifecycleTemplate comp : mCompList) {
            if (hasFunction(comp, funcName)) {
                return ClassUtils.invoke(comp, MODULE_NAME, funcName, params);
            }
        }
        Flog.e(TAG, "no component has " + funcName);
        // The game still gets an answer for a missing function, with code -2 and no data, while
        // the caller gets null.
        BaseWrapperManager.getInstance().wrapperCallback(MODULE_NAME, funcName, CODE_FUNC_NOT_FOUND,
                "function " + funcName + " not found", null);
        return null;
    }

    private static boolean hasFunction(Object comp, String funcName) {
        try {
            // getMethod finds only public methods, inherited ones included, and matches the
            // parameter type exactly, so a method taking HashMap or Object is not found.
            Method method = comp.getClass().getMethod(funcName, Map.class);
            return method != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
