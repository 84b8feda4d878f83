// Stand-in for the game engine's activity (the game itself is not part of this code): it does the
// game's part and no more — forwards its lifecycle to AllinSDK, calls AllinSDK.init with the config
// it is started with (extra "allin_config", JSON text) and prints every callback it receives.
package com.ralsatra.pao.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.teltatra.sdk.allin.core.AllinSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameActivity extends Activity {

    public static final String EXTRA_CONFIG = "allin_config";

    /**
     * Every callback received, as "module func result".
     */
    public static final List<String> CALLBACKS = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AllinSDK.onCreate(this, savedInstanceState);
        AllinSDK.init(toMap(getIntent().getStringExtra(EXTRA_CONFIG)), (wrapperName, funcName, result) -> {
            String line = wrapperName + " " + funcName + " " + result;
            CALLBACKS.add(line);
            System.out.println("callback: " + line);
        });
    }

    /**
     * JSON object text to a map; null or bad text gives an empty map.
     */
    public static Map<String, Object> toMap(String json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = object.get(key);
                map.put(key, value instanceof JSONObject ? toMap(value.toString()) : value instanceof JSONArray ? toList((JSONArray) value) : value);
            }
        } catch (JSONException e) {
            System.out.println("bad JSON: " + json);
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AllinSDK.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AllinSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AllinSDK.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AllinSDK.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AllinSDK.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AllinSDK.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AllinSDK.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AllinSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AllinSDK.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AllinSDK.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AllinSDK.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return AllinSDK.onKeyDown(this, keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
