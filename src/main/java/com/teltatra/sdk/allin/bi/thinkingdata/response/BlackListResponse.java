package com.teltatra.sdk.allin.bi.thinkingdata.response;

import java.util.ArrayList;

/**
 * Answer of BlackListRequest: result 1 on success, data the event names to drop.
 */
public class BlackListResponse {
    public int result;
    public ArrayList<String> data;
    public String error_msg;
}
