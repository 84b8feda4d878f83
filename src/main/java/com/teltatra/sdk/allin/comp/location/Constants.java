/*
 * Result codes this location component reports back to its caller, and the handler message kinds
 * that tell a passive fix, a provider fix and the timeout apart.
 */
package com.teltatra.sdk.allin.comp.location;

/**
 * description: LocationConstants
 */
public class Constants {

    public static final int CODE_SUCCESS = 1;

    public static final int CODE_NO_PERMISSION = 20900;
    public static final int CODE_NO_LOCATION_PROVIDER = 20901;
    public static final int CODE_LOCATION_FAILURE= 20902;
    public static final int CODE_JSON_PARSE_FAILURE = 20904;

    public static final int MSG_SEND_PASSIVE_LOCATION = 0;
    public static final int MSG_SEND_NORMAL_LOCATION = 1;
    public static final int MSG_SEND_TIMEOUT = 2;

}
