/*
 * A static entry point with no state of its own. Each method looks up the AllinSDKInternal
 * singleton at the moment it is called and returns whatever that call returns. Rules on call
 * order, such as init coming first, and on threads are therefore the ones AllinSDKInternal
 * enforces, not this class.
 */
package com.teltatra.sdk.allin.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.teltatra.sdk.allin.core.base.OnAllinSDKListener;

import java.util.Map;

/**
 * The SDK's facade for the game: init, calls by module and function name, and the game
 * activity's lifecycle. Everything is passed on to AllinSDKInternal.
 */
public class AllinSDK {

    /**
     * Private so the class is used only through its static methods.
     */
    private AllinSDK() {
    }

    /**
     * Config and listener are passed on as given; nothing here copies them or checks them for
     * null.
     */
    public static void init(Map<String, Object> config, OnAllinSDKListener listener) {
        AllinSDKInternal.getInstance().init(config, listener);
    }

    /**
     * The wildcard value type lets callers pass, for example, a Map<String, String> without
     * casting. The result may be null or of any type, depending on the module and function named.
     */
    public static Object invoke(String wrapperName, String funcName, Map<String, ? extends Object> params) {
        return AllinSDKInternal.getInstance().invoke(wrapperName, funcName, params);
    }

    /**
     * A result that is not a Boolean counts as false.
     */
    public static boolean invokeBool(String wrapperName, String funcName, Map<String, ? extends Object> params) {
        Object result = invoke(wrapperName, funcName, params);
        // instanceof also rejects null, so a null result, the String "true" or the Integer 1 all
        // give false; only Boolean.TRUE gives true.
        return result instanceof Boolean && (Boolean) result;
    }

    public static void onActivityAttachBaseContext(Activity activity, Context newBase) {
        AllinSDKInternal.getInstance().onActivityAttachBaseContext(activity, newBase);
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        AllinSDKInternal.getInstance().onCreate(activity, savedInstanceState);
    }

    public static void onStart(Activity activity) {
        AllinSDKInternal.getInstance().onStart(activity);
    }

    public static void onResume(Activity activity) {
        AllinSDKInternal.getInstance().onResume(activity);
    }

    public static void onPause(Activity activity) {
        AllinSDKInternal.getInstance().onPause(activity);
    }

    public static void onStop(Activity activity) {
        AllinSDKInternal.getInstance().onStop(activity);
    }

    public static void onRestart(Activity activity) {
        AllinSDKInternal.getInstance().onRestart(activity);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        AllinSDKInternal.getInstance().onNewIntent(activity, intent);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        AllinSDKInternal.getInstance().onActivityResult(activity, requestCode, resultCode, intent);
    }

    /**
     * The arrays are handed on unchanged; nothing here checks that permissions and grantResults
     * have the same length.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        AllinSDKInternal.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        AllinSDKInternal.getInstance().onWindowFocusChanged(activity, hasFocus);
    }

    public static void onConfigurationChanged(Activity activity, Configuration configuration) {
        AllinSDKInternal.getInstance().onConfigurationChanged(activity, configuration);
    }

    public static void onDestroy(Activity activity) {
        AllinSDKInternal.getInstance().onDestroy(activity);
    }

    /**
     * The boolean comes back unchanged so the activity can return it from its own onKeyDown.
     */
    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
        return AllinSDKInternal.getInstance().onKeyDown(activity, keyCode, keyEvent);
    }
}
