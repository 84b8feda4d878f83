package com.velbeno.experiment.exception;

/**
 * A stored A/B config could not be read.
 */
public class ParseABConfigException extends Exception {

    private final String mKey;

    public ParseABConfigException(String key, Throwable cause) {
        super("cannot parse A/B config " + key, cause);
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
