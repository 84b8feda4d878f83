package com.teltatra.sdk.allin.core.base;

/**
 * Receives a module's result: the module name, the function name and the result as JSON text
 * {"code":…, "msg":…, "data":…}.
 */
public interface OnWrapperListener {
    void callback(String wrapperName, String funcName, String result);
}
