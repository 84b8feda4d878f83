// Stand-in for the Xiaomi game-center SDK (com.xiaomi.gamecenter.sdk, not served on Maven
// Central): the signed-in Xiaomi account, as XiaomiPlatform reads it.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {

    private final String uid;
    private final String sessionId;
    private final String nikename;

    public MiAccountInfo(String uid, String sessionId, String nikename) {
        this.uid = uid;
        this.sessionId = sessionId;
        this.nikename = nikename;
    }

    public String getUid() {
        return uid;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The nickname (the SDK spells it so).
     */
    public String getNikename() {
        return nikename;
    }
}
