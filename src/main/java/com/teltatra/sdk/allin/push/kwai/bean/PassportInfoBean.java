package com.teltatra.sdk.allin.push.kwai.bean;

/**
 * The push passport the game server answers for the signed-in SDK user (PushPassportRequest):
 * the push user id and the tokens the long link and the push API sign in with. Read by Gson
 * from {"uid":…, "service_token":…, "ssecurity":…, "sid":…}.
 */
public class PassportInfoBean {

    private long uid;
    private String service_token;
    private String ssecurity;
    private String sid;

    public long getUid() {
        return uid;
    }

    public String getService_token() {
        return service_token;
    }

    public String getSsecurity() {
        return ssecurity;
    }

    public String getSid() {
        return sid;
    }
}
