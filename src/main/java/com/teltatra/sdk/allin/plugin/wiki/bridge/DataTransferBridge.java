/*
 * Merges JSON objects sent from the H5 page through the "data" query parameter into one JSONObject
 * held by this bridge and returned by getGameTeam. The data accumulates across calls for the
 * bridge's lifetime.
 */
package com.teltatra.sdk.allin.plugin.wiki.bridge;

import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Desc app 与 h5的数据传输
 **/
public class DataTransferBridge extends BaseBridge {

    private static final String TAG = "DataTransferBridge";
    /**
     * Incoming keys replace existing ones and other keys are kept. Example: {"a":1} merged with
     * {"a":2,"b":3} becomes {"a":2,"b":3}.
     */
    private final JSONObject game = new JSONObject();

    public JSONObject getGameTeam(){
        return game;
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        String data = uri.getQueryParameter("data");
        Flog.d(TAG, "DataTransferBridge H5 data:" + data );
        if (TextUtils.isEmpty(data)) {
            Flog.d(TAG, "h5 return data is null" );
            return;
        }

        // The String argument with a JSONObject selects the object-merging overload below, not the
        // array one.
        updateTeam(data, game);

        Flog.d(TAG, "DataTransferBridge Game data:" + game);
    }

    @Override
    public String getBridgeName() {
        return "dataTransfer";
    }

    /**
     * Malformed data throws while parsing, before any put, so the object is left unchanged and
     * only a log is written.
     */
    private JSONObject updateTeam(String data, JSONObject team) {
        try {
            JSONObject object = new JSONObject(data);
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                team.put(key, object.get(key));
            }
        } catch (JSONException e) {
            Flog.d(TAG, "h5 data JSONException:" + e.getMessage());
        }

        return team;
    }

    /**
     * Replaces the first array element that has the same first key as the incoming array's first
     * object, and appends it when no element matches.
     */
    private void updateTeam(String content, JSONArray teams) {
        try {
            JSONObject jsonObject = new JSONArray(content).getJSONObject(0);
            String key = jsonObject.keys().next();
            boolean exists = false;
            for (int i = 0; i < teams.length(); i++) {
                JSONObject curObj = teams.getJSONObject(i);
                if (curObj.has(key)) {
                    teams.put(i, jsonObject);
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                teams.put(jsonObject);
            }
        } catch (JSONException e) {
            Flog.d(TAG, "h5 data JSONException:" + e.getMessage());
        }
    }
}
