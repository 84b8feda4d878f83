package com.teltatra.sdk.allin.core.allin.config;

/**
 * Entry to what plugins contribute to the SDK core's settings.
 */
public class PluginConfigCollector {

    private PluginConfigCollector() {
    }

    /**
     * The same instance as {@link HttpConfigCollector#Ins()}.
     */
    public static HttpConfigCollector getHttpConfigCollector() {
        return HttpConfigCollector.Ins();
    }
}
