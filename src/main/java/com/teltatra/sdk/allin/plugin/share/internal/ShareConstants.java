package com.teltatra.sdk.allin.plugin.share.internal;

/**
 * The share platforms. A platform is named by the game with its constant's name (case does not
 * matter): "QQ", "QQ_ZONE", "WEIBO", "XHS".
 */
public class ShareConstants {

    public enum SharePlatform {
        UNKNOWN(0),
        QQ(1),
        QQ_ZONE(2),
        WEIBO(3),
        XHS(4);

        private final int type;

        SharePlatform(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * The type of the platform with this name, UNKNOWN's type for any other name.
         */
        public static int searchTypeByName(String name) {
            if (name != null) {
                for (SharePlatform platform : values()) {
                    if (platform != UNKNOWN && platform.name().equalsIgnoreCase(name.trim())) {
                        return platform.type;
                    }
                }
            }
            return UNKNOWN.type;
        }

        /**
         * The platform of this type, UNKNOWN for any other type.
         */
        public static SharePlatform searchByType(int type) {
            for (SharePlatform platform : values()) {
                if (platform.type == type) {
                    return platform;
                }
            }
            return UNKNOWN;
        }
    }
}
