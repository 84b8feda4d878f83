package com.kwai.video.hodor.reflect;

/**
 * Reflection calls of the Hodor library; the same calls as the utility library's JavaCalls.
 */
public final class JavaCalls {

  private JavaCalls() {
  }

  /**
   * @return the method's result, or null when the class or method is missing or the call fails
   */
  public static <T> T callStaticMethod(String className, String methodName, Object... args) {
    return com.velbeno.utility.reflect.JavaCalls.callStaticMethod(className, methodName, args);
  }
}
