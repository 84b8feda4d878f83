package com.velbeno.experiment.exception;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last parse failure of each key, kept until the key parses again.
 */
public final class ParseABConfigExceptionRecorder {

    private static final Map<String, ParseABConfigException> EXCEPTIONS = new ConcurrentHashMap<>();

    private ParseABConfigExceptionRecorder() {
    }

    public static void record(String key, ParseABConfigException exception) {
        if (key != null && exception != null) {
            EXCEPTIONS.put(key, exception);
        }
    }

    public static void remove(String key) {
        if (key != null) {
            EXCEPTIONS.remove(key);
        }
    }

    /**
     * @return the recorded failure, or null when the key last parsed (or was never read)
     */
    public static ParseABConfigException getException(String key) {
        return key == null ? null : EXCEPTIONS.get(key);
    }
}
