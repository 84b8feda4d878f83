/*
 * Holds the function names and numeric result codes used by the internal tools: album saving and
 * opening, scheme list setup, app store launch, package name checks, language setting and network
 * card monitoring. All the result codes are distinct values from 20042 to 20606.
 */
package com.teltatra.sdk.allin.internaltools;

public class Constants {

    /**
     * Function name paired with failure code 20042 below.
     */
    public static final String FUNC_SAVE_IMAGE_TO_ALBUM = "saveImageToAlbum";
    public static final int CODE_SAVE_IMAGE_TO_ALBUM_FAILURE = 20042;
    public static final int CODE_OPEN_PHOTO_ALBUM_FAILURE = 20049;
    public static final int CODE_OPEN_PHOTO_DATA_NULL = 20050;
    public static final int CODE_OPEN_PHOTO_PERMISSION_DENIED = 20051;
    public static final int GET_PING_RESULT_ERROR_CODE = 20052;
    /**
     * Written in hex, so its value is 4660, well outside the 20000-range result codes.
     */
    public static final int ALLIN_CHOOSE_PHOTO_REQUEST_CODE = 0x1234;

    /**
     * Function name paired with failure code 20045 below.
     */
    public static final String FUNC_INIT_SCHEME_LIST = "initSchemeList";
    public static final int CODE_INIT_SCHEME_LIST_FAILURE = 20045;

    // 打开appstore失败
    public static final int CODE_OPEN_APPSTORE_FAILURE = 20108;

    public static final int CODE_CONFIG_PACKAGE_NAME_INVALID = 20046;

    public static final int CODE_LANGUAGE_ILLEGAL_PARAMETER = 20060;
    public static final int CODE_LANGUAGE_NOT_SUPPORT = 20061;
    public static final int CODE_LANGUAGE_FAILED = 20063;

    // 打开网卡监听失败
    public static final int CODE_NETWORK_CARD_BIND_FAILED = 20603;
    public static final int CODE_NETWORK_CARD_MONITOR_UNSUPPORT_SYSTEM = 20604;
    public static final int CODE_NETWORK_CARD_MONITOR_UNREGISTERED = 20605;
    public static final int CODE_INVALID_FD = 20606;
}
