package com.velbeno.experiment;

/**
 * Told each time the value of an observed key is loaded or changes. It is called on the thread
 * that made the change (a request's background thread for server updates).
 */
public interface ABValueChangedObserver {

    /**
     * @param config the new config, null when the key was set to nothing
     */
    void onChanged(String key, ABConfig config);
}
