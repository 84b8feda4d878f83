package com.teltatra.sdk.allin.base.allinbase.report;

import java.util.UUID;

/**
 * The id of the current app session, sent with tracking events so a backend can group them. A
 * session lasts as long as the process.
 */
public class SessionManager {

    private final String mSessionId = UUID.randomUUID().toString();

    private static class Holder {
        private static final SessionManager INSTANCE = new SessionManager();
    }

    public static SessionManager getInstance() {
        return Holder.INSTANCE;
    }

    private SessionManager() {
    }

    public String getSessionId() {
        return mSessionId;
    }
}
