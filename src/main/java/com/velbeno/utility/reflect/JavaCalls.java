package com.velbeno.utility.reflect;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls methods by name through reflection, for APIs that are hidden or exist only on some
 * devices. Any failure (no such class or method, an exception inside it) is logged and gives
 * null, so callers check the result instead of catching.
 */
public final class JavaCalls {

  private static final String TAG = "JavaCalls";

  private JavaCalls() {
  }

  /**
   * Calls an instance method of target (also non-public and inherited ones) whose parameters
   * accept args.
   */
  @SuppressWarnings("unchecked")
  public static <T> T callMethod(Object target, String methodName, Object... args) {
    if (target == null) {
      return null;
    }
    try {
      Method method = findMethod(target.getClass(), methodName, false, args);
      return (T) method.invoke(target, args);
    } catch (Throwable e) {
      Log.w(TAG, "callMethod " + methodName + " failed: " + e);
      return null;
    }
  }

  /**
   * Calls a static method of the class named className whose parameters accept args.
   */
  @SuppressWarnings("unchecked")
  public static <T> T callStaticMethod(String className, String methodName, Object... args) {
    try {
      Method method = findMethod(Class.forName(className), methodName, true, args);
      return (T) method.invoke(null, args);
    } catch (Throwable e) {
      Log.w(TAG, "callStaticMethod " + className + "." + methodName + " failed: " + e);
      return null;
    }
  }

  private static Method findMethod(Class<?> clazz, String name, boolean isStatic, Object[] args)
      throws NoSuchMethodException {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name)
            && Modifier.isStatic(method.getModifiers()) == isStatic
            && accepts(method.getParameterTypes(), args)) {
          method.setAccessible(true);
          return method;
        }
      }
    }
    throw new NoSuchMethodException(clazz.getName() + "." + name);
  }

  private static boolean accepts(Class<?>[] types, Object[] args) {
    int count = args == null ? 0 : args.length;
    if (types.length != count) {
      return false;
    }
    for (int i = 0; i < count; i++) {
      Class<?> type = box(types[i]);
      if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  private static Class<?> box(Class<?> type) {
    if (!type.isPrimitive()) {
      return type;
    }
    if (type == int.class) {
      return Integer.class;
    } else if (type == boolean.class) {
      return Boolean.class;
    } else if (type == long.class) {
      return Long.class;
    } else if (type == float.class) {
      return Float.class;
    } else if (type == double.class) {
      return Double.class;
    } else if (type == short.class) {
      return Short.class;
    } else if (type == byte.class) {
      return Byte.class;
    } else if (type == char.class) {
      return Character.class;
    }
    return Void.class;
  }
}
