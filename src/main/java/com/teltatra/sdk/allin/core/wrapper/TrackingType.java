package com.teltatra.sdk.allin.core.wrapper;

/**
 * The kinds of tracking plugin, as the "tracking_type" of a tracking module's sdk_list entry. An
 * event sent with the default type reaches every tracking plugin; any other type reaches only the
 * plugins registered under it.
 */
public enum TrackingType {
    /**
     * Every tracking plugin.
     */
    TRACKING_TYPE_DEFAULT(0),
    /**
     * Data analysis (BI): hive, thinkingdata.
     */
    TRACKING_TYPE_BI(1),
    /**
     * Advert attribution.
     */
    TRACKING_TYPE_ADVERT(2),
    /**
     * Performance monitor.
     */
    TRACKING_TYPE_PERFORMANCE(3);

    public final int type;

    TrackingType(int type) {
        this.type = type;
    }

    /**
     * The type with this number; an unknown number gives the default type.
     */
    public static TrackingType get(int type) {
        for (TrackingType trackingType : values()) {
            if (trackingType.type == type) {
                return trackingType;
            }
        }
        return TRACKING_TYPE_DEFAULT;
    }
}
