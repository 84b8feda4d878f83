package com.teltatra.sdk.allin.core.base;

/**
 * The game's listener for the SDK's results: the module name, the function name and the result as
 * JSON text {"code":…, "msg":…, "data":…}.
 */
public interface OnAllinSDKListener {
    void callback(String wrapperName, String funcName, String result);
}
