/*
 * Holds the shared constants for tracking: integer codes for each ad or attribution channel,
 * string keys for report parameters, action names, event names and error codes. It also holds one
 * check that tells whether debug logging is on for the "Tracking_" tag.
 */
package com.teltatra.sdk.allin.core.wrapper.track;

import android.util.Log;

public class TrackingConstants {

    /**
     * 渠道类型
     */
    public static final int CHANNEL_TYPE_KWAI = 1;
    /**
     * The seven channel codes run from 1 to 7 and are all different, so a code identifies exactly
     * one channel.
     */
    public static final int CHANNEL_TYPE_BYTEDANCE = 2;
    public static final int CHANNEL_TYPE_GDT = 3;
    public static final int CHANNEL_TYPE_HIO = 4;
    public static final int CHANNEL_TYPE_REYUN = 5;
    public static final int CHANNEL_TYPE_APPSFLYER = 6;
    public static final int CHANNEL_TYPE_FACEBOOK = 7;

    /**
     * Keys below are the string names under which values are put into tracking parameter maps; the
     * string value is what is sent, not the constant's name.
     */
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_PACKAGE_CHANNEL = "package_channel";
    public static final String KEY_RANDOM_ID = "random_id";

    public static final String KEY_ALLIN_SDK_NAME = "allin_sdk_name";
    /**
     * SDK 版本
     */
    public static final String KEY_ALLIN_SDK_VERSION = "allin_sdk_version";
    public static final String KEY_ALLIN_SDK_SIGN = "allin_header_sign";
    public static final String KEY_ALLIN_SDK_ENV = "allin_sdk_env";
    public static final String KEY_CHANNEL_SDK_VERSION = "channel_sdk_version";

    public static final String KEY_AF_ID = "key_af_id";
    public static final String KEY_GAID = "gaid";

    public static final String KEY_IS_SIMULATOR = "is_simulator";

    public static final String KEY_GAME_ID = "game_id";
    public static final String KEY_GAME_SERVER_ID = "game_server_id";
    public static final String KEY_ROLE_ID = "role_id";
    public static final String KEY_GAME_EXTENSION = "game_extension";
    /**
     * The sent key is "distribution-channels", with hyphens, unlike the underscore style of the
     * keys around it.
     */
    public static final String KEY_PUBLISH_APP_MARKET = "distribution-channels";
    public static final String KEY_APP_INSTALL_TIME = "app_install_time";
    public static final String KEY_KWAI_ANDROID_ID = "kwai_device_id";
    public static final String KEY_STSTEM_DEVICE_ID = "system_deviceid";
    public static final String KEY_KWAI_MAC_ADDRESS = "macAddress";
    public static final String KEY_KWAI_CPU_CORE = "cpuCore";
    public static final String KEY_KWAI_CPU_FREQ = "cpuFreq";
    public static final String KEY_KWAI_CPU_MODE = "cpuModel";
    public static final String KEY_KWAI_ALL_DISK = "allDisk";
    public static final String KEY_KWAI_RESIDUE_DISK = "residueDisk";
    public static final String KEY_KWAI_ALL_MEMORY = "allMemory";
    public static final String KEY_KWAI_APP_MEMORY = "appMemory";
    public static final String KEY_KWAI_OAID = "oaid";
    public static final String KEY_KWAI_OAID_BACKUP = "oaid_backup";

    public static final String KEY_KWAI_WIFI_RSSI = "wifiRssi";
    public static final String KEY_KWAI_SIGNAL_LEVEL = "signalLevel";
    public static final String KEY_KWAI_LOCATION = "location";
    public static final String KEY_KWAI_LDNS = "ldns";
    public static final String KEY_KWAI_PROXY = "proxy";
    public static final String KEY_LEVEL = "level";

    //------------DSPSDK-------------

    public static final String ACTION_ALLIN_SDK_DSPSDK_ACTIVATION = "activation";
    /**
     * Action names for the DSP events; the value sent for init is "SDK_int".
     */
    public static final String ACTION_ALLIN_SDK_DSPSDK_INIT = "SDK_int";
    public static final String ACTION_ALLIN_SDK_DSPSDK_REGISTER = "register";
    public static final String ACTION_ALLIN_SDK_DSPSDK_PURCHASE = "purchase";

    public static final String KEY_TEST_ID = "test_id";

    /**
     * Names for the three outcomes of an OAID upload: start, success and failure.
     */
    public static class Event {
        public static final String EVENT_UPLOAD_OAID_START = "uploadOAIDStart";
        public static final String EVENT_UPLOAD_OAID_SUCCESS = "uploadOAIDSuccess";
        public static final String EVENT_UPLOAD_OAID_FAILED = "uploadOAIDFailed";
    }

    /**
     * Error codes start at 50000; 50000 is for invalid parameters and 50001 is for a failed
     * traceroute.
     */
    public static class Code {
        public static final int CODE_INVALID_PARAMS = 50000;
        /**
         * 执行 traceroute 失败
         */
        public static final int CODE_TRACE_ROUTE_FAILED = 50001;
    }

    /**
     *
     * @return 是否开启 Tracking_ 的调试日志
     */
    public static boolean isLoggable() {
        // Android's Log.isLoggable returns true only when the tag's level is DEBUG or lower, for
        // example when the property log.tag.Tracking_ is set to D or V. Keep the tag at 23
        // characters or fewer, because older Android versions throw on longer tags.
        return Log.isLoggable("Tracking_", Log.DEBUG);
    }
}
