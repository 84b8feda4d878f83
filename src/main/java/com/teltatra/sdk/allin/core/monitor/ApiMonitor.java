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
 * Reports the results of monitored module functions: a function is monitored when its wrapper
 * class, else the plugin that serves it, is marked @Monitorable, except the functions in that
 * mark's blackFuncList and the plugin functions marked @Unmonitorable.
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
        for (WrapperLifecycleTemplate impl : wrapper.getImplList()) {
            try {
                Method method = impl.getClass().getMethod(funcName, Map.class);
                if (method.isAnnotationPresent(Unmonitorable.class)) {
                    return false;
                }
                if (monitorable == null) {
                    monitorable = impl.getClass().getAnnotation(Monitorable.class);
                }
            } catch (NoSuchMethodException e) {
                // this plugin has no such function
            }
        }
        return monitorable != null && !Arrays.asList(monitorable.blackFuncList()).contains(funcName);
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
