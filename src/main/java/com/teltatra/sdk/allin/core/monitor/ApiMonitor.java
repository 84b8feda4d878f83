package com.teltatra.sdk.allin.core.monitor;

import com.teltatra.sdk.allin.core.AllinReport;
import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the results of monitored module functions: a module is monitored when its wrapper class
 * is marked @Monitorable, except the functions in its blackFuncList and the plugin functions marked
 * @Unmonitorable.
 */
public class ApiMonitor {

    public enum Section {
        CORE
    }

    public static boolean isMethodMonitorable(String wrapperName, String funcName) {
        BaseCoreWrapper wrapper = BaseWrapperManager.getInstance().getWrapper(wrapperName);
        if (wrapper == null) {
            return false;
        }
        Monitorable monitorable = wrapper.getClass().getAnnotation(Monitorable.class);
        if (monitorable == null || Arrays.asList(monitorable.blackFuncList()).contains(funcName)) {
            return false;
        }
        for (WrapperLifecycleTemplate impl : wrapper.getImplList()) {
            try {
                Method method = impl.getClass().getMethod(funcName, Map.class);
                if (method.isAnnotationPresent(Unmonitorable.class)) {
                    return false;
                }
            } catch (NoSuchMethodException e) {
                // this plugin has no such function
            }
        }
        return true;
    }

    public static void onApiResult(Section section, String wrapperName, String funcName, String result) {
        Map<String, Object> params = new HashMap<>();
        params.put("section", section.name());
        params.put("module_name", wrapperName);
        params.put("func_name", funcName);
        params.put("result", result);
        AllinReport.report("allin_sdk_api_result", params);
    }
}
