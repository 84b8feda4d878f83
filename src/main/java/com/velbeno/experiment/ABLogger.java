package com.velbeno.experiment;

/**
 * Reports when and why the SDK requests configs, e.g. to the app's analytics.
 */
public interface ABLogger {

    void requestConfigOnAppCreate();

    /**
     * @param backgroundTime how long the app was in the background, in ms
     */
    void requestConfigOnOverInterval(long backgroundTime);

    void requestConfigOnLoginChanged();
}
