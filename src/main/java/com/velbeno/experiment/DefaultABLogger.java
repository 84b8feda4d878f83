/*
 * An ABLogger that writes each reason for a config request as an info line to logcat under one
 * tag. It keeps no state.
 */
package com.velbeno.experiment;

import android.util.Log;

/**
 * The logger used when the app gives none: writes to logcat.
 */
public class DefaultABLogger implements ABLogger {

    private static final String TAG = "ABTest";

    @Override
    public void requestConfigOnAppCreate() {
        Log.i(TAG, "request config on app create");
    }

    @Override
    public void requestConfigOnOverInterval(long backgroundTime) {
        // The value is printed as given, in milliseconds.
        Log.i(TAG, "request config after " + backgroundTime + " ms in background");
    }

    @Override
    public void requestConfigOnLoginChanged() {
        Log.i(TAG, "request config on login change");
    }
}
