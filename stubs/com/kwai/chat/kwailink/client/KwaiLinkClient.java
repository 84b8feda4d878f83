// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
// The long-link servers are not rebuilt and nothing is sent: the client keeps the signed-in
// session (uid, service token, security) until logoff and tells the listeners what the session
// does; it receives no packets, notices or push token, because no server sends them.
package com.kwai.chat.kwailink.client;

import android.text.TextUtils;
import android.util.Log;

import com.kwai.chat.kwailink.base.KwaiLinkGlobal;
import com.kwai.chat.kwailink.log.KLog;

public class KwaiLinkClient {

    private static final String TAG = "KwaiLinkClient";

    private static boolean sDebugLog;
    private static boolean sWarnLog;
    private static boolean sErrorLog;
    private static ServiceCreatedListener sServiceCreatedListener;
    private static LinkEventListener sLinkEventListener;
    private static PacketReceiveListener sPacketReceiveListener;
    private static PushNotifierListener sPushNotifierListener;
    private static LinkPushTokenListener sLinkPushTokenListener;
    private static KwaiLinkClient sInstance;

    private String mUid;
    private String mServiceToken;
    private String mSecurity;

    public static void setEnableDebugLog(boolean enable) {
        sDebugLog = enable;
    }

    public static void setEnableWarnLog(boolean enable) {
        sWarnLog = enable;
    }

    public static void setEnableErrorLog(boolean enable) {
        sErrorLog = enable;
    }

    public static void setServiceCreatedListener(ServiceCreatedListener listener) {
        sServiceCreatedListener = listener;
    }

    public static void setIPCFallbackLinkEventListener(LinkEventListener listener) {
        sLinkEventListener = listener;
    }

    public static void setIPCFallbackPacketReceiveListener(PacketReceiveListener listener) {
        sPacketReceiveListener = listener;
    }

    public static void setIPCFallbackPushNotifierListener(PushNotifierListener listener) {
        sPushNotifierListener = listener;
    }

    public static void setLinkPushTokenListener(LinkPushTokenListener listener) {
        sLinkPushTokenListener = listener;
    }

    /**
     * The client; the first call starts its service and tells the ServiceCreatedListener.
     */
    public static KwaiLinkClient getInstance() {
        ServiceCreatedListener listener;
        synchronized (KwaiLinkClient.class) {
            if (sInstance != null) {
                return sInstance;
            }
            sInstance = new KwaiLinkClient();
            listener = sServiceCreatedListener;
        }
        log(KLog.KLogLevel.DEBUG, "service created", null);
        if (listener != null) {
            listener.onServiceCreated();
        }
        return sInstance;
    }

    private KwaiLinkClient() {
    }

    /**
     * Signs the session in. Needs KwaiLinkGlobal.init first; an empty uid or service token is
     * refused (onLinkEventInvalidServiceToken). Another user's session is logged off first.
     */
    public void init(String uid, String serviceToken, String security) {
        if (!KwaiLinkGlobal.isInitialized()) {
            log(KLog.KLogLevel.ERROR, "init before KwaiLinkGlobal.init, ignored", null);
            return;
        }
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(serviceToken)) {
            log(KLog.KLogLevel.WARN, "init with an empty uid or service token", null);
            if (sLinkEventListener != null) {
                sLinkEventListener.onLinkEventInvalidServiceToken();
            }
            return;
        }
        synchronized (this) {
            if (mUid != null && !mUid.equals(uid)) {
                logoffSession();
            }
            mUid = uid;
            mServiceToken = serviceToken;
            mSecurity = security;
        }
        log(KLog.KLogLevel.DEBUG, "signed in uid " + uid + " ("
                + KwaiLinkGlobal.getClientAppInfo().getKlinkEnvironment() + ")", null);
    }

    /**
     * Ends the session (onLinkEventLogoff when there was one), then runs callback.
     */
    public void logoff(Runnable callback) {
        synchronized (this) {
            logoffSession();
        }
        if (callback != null) {
            callback.run();
        }
    }

    private void logoffSession() {
        if (mUid == null) {
            return;
        }
        log(KLog.KLogLevel.DEBUG, "logoff uid " + mUid, null);
        mUid = null;
        mServiceToken = null;
        mSecurity = null;
        if (sLinkEventListener != null) {
            sLinkEventListener.onLinkEventLogoff();
        }
    }

    /**
     * True while a session is signed in.
     */
    public synchronized boolean isLogin() {
        return mUid != null;
    }

    /**
     * The signed-in uid, or null.
     */
    public synchronized String getUid() {
        return mUid;
    }

    private static void log(KLog.KLogLevel level, String msg, Throwable error) {
        boolean enabled = level == KLog.KLogLevel.ERROR ? sErrorLog : level == KLog.KLogLevel.WARN ? sWarnLog : sDebugLog;
        if (!enabled) {
            return;
        }
        Log.println(level == KLog.KLogLevel.ERROR ? Log.ERROR : level == KLog.KLogLevel.WARN ? Log.WARN : Log.DEBUG,
                TAG, msg);
        KLog appLog = KwaiLinkGlobal.getLog();
        if (appLog != null) {
            if (error != null) {
                appLog.log(TAG, level, msg, null, error);
            } else {
                appLog.log(TAG, level, msg, null);
            }
        }
    }
}
