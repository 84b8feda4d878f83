/*
 * Runs a sensitive-word check through SensitiveManager and reports the outcome both to the wrapper
 * callback layer and as monitoring events. checkSensitiveWords passes the caller's map along with
 * the game host, SDK user id and app id, and reports a call event after starting the check. Every
 * outcome of the listener goes through checkSensitiveCallback, which sends the wrapper callback
 * and then a result event.
 */
package com.teltatra.sdk.allin.comp.sensitive;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.common_comp.CommonCompTemplate;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.plugin.sensitive.SensitiveManager;
import com.teltatra.sdk.allin.plugin.sensitive.listener.CheckSensitiveListener;
import com.teltatra.sdk.allin.plugin.sensitive.model.CheckSensitiveResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sensitive extends CommonCompTemplate {
    private static final String TAG = "Sensitive";
    private static final Sensitive sInstance = new Sensitive();

    public static Sensitive getInstance() {
        return sInstance;
    }

    @Override
    public String getName() {
        // The TAG "Sensitive" doubles as the component name in every Reporter event.
        return TAG;
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }

    @Override
    public void attachBaseContext(Context base, String compId) {
    }

    public void checkSensitiveWords(Map<String, Object> map) {
        SensitiveManager.getIns().checkSensitiveWordsImpl(map, new CheckSensitiveListener() {
            @Override
            public void onResult(CheckSensitiveResponse response) {
                // Result 1 is success: the raw response JSON is reparsed, and its
                // "sensitiveResults" array is returned under the key "sensitiveResult". A missing
                // or null array becomes an empty one, so a success always carries an array.
                if (response.getResult() == 1) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        JSONObject sensitiveJson = new JSONObject(response.getOriginJSON());
                        if (sensitiveJson.isNull("sensitiveResults")) {
                            jsonObject.put("sensitiveResult", new JSONArray());
                        } else {
                            jsonObject.put("sensitiveResult", sensitiveJson.getJSONArray("sensitiveResults"));
                        }
                        checkSensitiveCallback(1, "checkSensitiveWords success", jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparseable response JSON, or a "sensitiveResults" value that is not an
                        // array, is reported as code 20204 with no data.
                        checkSensitiveCallback(20204, "sensitiveResults解析异常", null);
                    }
                } else {
                    // Any other result passes the manager's code and message through without data.
                    checkSensitiveCallback(response.getResult(), response.getError_msg(), null);
                }
            }
        }, AllinHostConstant.getINS().getHostGame(), AllinDataManager.getInstance().getUserData().getSdkUserId(), AllinDataManager.getInstance().getAppId());
        //监控埋点
        Reporter.report(getName(), getVersion(), "allin_sdk_filter_call", null);
    }

    private void checkSensitiveCallback(int code, String msg, JSONObject obj) {
        BaseWrapperManager.getInstance().wrapperCallback("commonComp", "checkSensitiveWords", code, msg, obj);

        //监控埋点
        Map<String, Object> params = new HashMap<>();
        // The result event mirrors the callback; "result" is null for every failure.
        params.put("code", code);
        params.put("msg", msg);
        params.put("result", obj);
        Reporter.report(getName(), getVersion(), "allin_sdk_filter_result", params);
    }
}
