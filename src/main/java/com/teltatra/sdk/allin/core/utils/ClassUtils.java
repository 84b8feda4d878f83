package com.teltatra.sdk.allin.core.utils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Reflection used to load modules and plugins named by class name in the plugin table, and to
 * call a plugin function by name: a public method func(Map<String, Object>).
 */
public class ClassUtils {

    private static final String TAG = "ClassUtils";

    /**
     * Code sent to the game when the called function does not exist (the wrappers' own
     * CODE_FUNC_NOT_FOUND).
     */
    public static final int CODE_FUNC_NOT_FOUND = -2;

    /**
     * True when the class exists and is a base (a subclass or implementation of it).
     */
    public static boolean checkClass(String className, Class<?> base) {
        if (className == null || className.isEmpty() || base == null) {
            return false;
        }
        try {
            Class<?> clazz = Class.forName(className);
            if (!base.isAssignableFrom(clazz)) {
                Flog.e(TAG, className + " is not a " + base.getName());
                return false;
            }
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            Flog.e(TAG, "class not found: " + className);
            return false;
        }
    }

    /**
     * The instance of the class: what its static getInstance() returns when it has one (modules
     * and plugins are singletons with private constructors), else a new one from the no-argument
     * constructor. Null when neither works.
     */
    public static <T> T getInstance(String className, Class<T> type) {
        try {
            Class<?> clazz = Class.forName(className);
            try {
                Method getInstance = clazz.getDeclaredMethod("getInstance");
                if (Modifier.isStatic(getInstance.getModifiers())) {
                    getInstance.setAccessible(true);
                    Object instance = getInstance.invoke(null);
                    if (type.isInstance(instance)) {
                        return type.cast(instance);
                    }
                }
            } catch (NoSuchMethodException e) {
                // No singleton accessor: use the constructor.
            }
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return type.cast(constructor.newInstance());
        } catch (InvocationTargetException e) {
            Flog.e(TAG, "getInstance " + className + " failed", e.getCause());
        } catch (Exception | LinkageError e) {
            Flog.e(TAG, "getInstance " + className + " failed", e);
        }
        return null;
    }

    /**
     * Calls target.func(params) and returns its result. When the target or the function is
     * missing, the game gets an error callback for module/func with CODE_FUNC_NOT_FOUND and null
     * is returned. An exception thrown by the function is logged and gives null.
     */
    public static Object invoke(Object target, String module, String func, Map<String, Object> params) {
        Method method = findFunction(target, func);
        if (method == null) {
            String msg = target == null ? "module " + module + " has no implementation"
                    : "function " + func + " not found";
            Flog.e(TAG, module + "." + func + ": " + msg);
            BaseWrapperManager.getInstance().wrapperCallback(module, func, CODE_FUNC_NOT_FOUND, msg, null);
            return null;
        }
        return call(target, method, module, func, params);
    }

    /**
     * Like invoke, but a missing target or function is silently skipped: used to offer a call to
     * plugins that may not implement it.
     */
    public static Object invokeWithoutCallback(Object target, String module, String func,
                                               Map<String, Object> params) {
        Method method = findFunction(target, func);
        if (method == null) {
            Flog.d(TAG, module + "." + func + " not implemented by "
                    + (target == null ? "null" : target.getClass().getName()));
            return null;
        }
        return call(target, method, module, func, params);
    }

    private static Method findFunction(Object target, String func) {
        if (target == null || func == null || func.isEmpty()) {
            return null;
        }
        try {
            return target.getClass().getMethod(func, Map.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object call(Object target, Method method, String module, String func,
                               Map<String, Object> params) {
        try {
            method.setAccessible(true);
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            Flog.e(TAG, module + "." + func + " threw", e.getCause());
        } catch (IllegalAccessException e) {
            Flog.e(TAG, module + "." + func + " is not accessible", e);
        }
        return null;
    }
}
