// Stand-in for the Xiaomi game-center SDK's entry point (com.xiaomi.gamecenter.sdk.MiCommplatform,
// not served on Maven Central; the real one talks to Xiaomi's game center and shows its UI). Only
// the members XiaomiPlatform calls, plus static setters for tests:
//  - sign-in answers a fixed stand-in account once the user agreement was passed (onUserAgreed);
//  - billing answers unpaid (-18003, the code's failure path) unless a test's own call to
//    setPaid(true) / setPayResultCode(code) sets the answer of the next pay; a pay without
//    sign-in (-102) or with a bad order (no cpOrderId, amount under 1 yuan) fails whatever is set;
//    the orders answered paid are kept for isOrderPaid (Xiaomi's server-side order query, which
//    the stand-in backend asks);
//  - exit answers 10001 (the player exits) unless a test sets another code (-1: stays).
// Answers come on the main thread after the call returns, as the SDK's own UI would give them.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MiCommplatform {

    public static final String STAND_IN_UID = "2000000001";
    public static final String STAND_IN_SESSION = "standin-session-2000000001";
    public static final String STAND_IN_NICKNAME = "stand-in player";

    private static final int CODE_PAID = 0;
    private static final int CODE_PAY_FAILED = -18003;
    private static final int CODE_NOT_LOGGED_IN = -102;

    private static final MiCommplatform INSTANCE = new MiCommplatform();

    private static int sLoginResultCode = 0;
    private static Integer sNextPayResultCode;
    private static int sExitResultCode = 10001;
    private static MiBuyInfo sLastBuyInfo;
    /** cpOrderIds of the pays answered paid (Xiaomi's own order records). */
    private static final Set<String> sPaidOrders = ConcurrentHashMap.newKeySet();

    private Handler mMainHandler;
    private boolean mUserAgreed;
    private boolean mLoggedIn;

    private MiCommplatform() {
    }

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return "3.4.6-standin";
    }

    /**
     * Tests: the code the next sign-ins answer (0 by default; -12 cancel, -102 fail).
     */
    public static void setLoginResultCode(int code) {
        sLoginResultCode = code;
    }

    /**
     * Tests: makes the next pay answer paid (true) or unpaid (false).
     */
    public static void setPaid(boolean paid) {
        sNextPayResultCode = paid ? CODE_PAID : CODE_PAY_FAILED;
    }

    /**
     * Tests: the code the next pay answers (0 paid, -18003 failed, -18004 cancelled).
     */
    public static void setPayResultCode(int code) {
        sNextPayResultCode = code;
    }

    /**
     * Tests: the code exits answer (10001 by default; -1 the player stays).
     */
    public static void setExitResultCode(int code) {
        sExitResultCode = code;
    }

    /**
     * Tests: the purchase of the last miUniPay call, null before one.
     */
    public static MiBuyInfo getLastBuyInfo() {
        return sLastBuyInfo;
    }

    /**
     * Tests: back to the defaults, signed out.
     */
    public static void reset() {
        sLoginResultCode = 0;
        sNextPayResultCode = null;
        sExitResultCode = 10001;
        sLastBuyInfo = null;
        sPaidOrders.clear();
        INSTANCE.mUserAgreed = false;
        INSTANCE.mLoggedIn = false;
    }

    /**
     * Stands in for Xiaomi's server-side order query (what the game's backend asks): whether the
     * pay of this cpOrderId was answered paid.
     */
    public static boolean isOrderPaid(String cpOrderId) {
        return cpOrderId != null && sPaidOrders.contains(cpOrderId);
    }

    /**
     * The player accepted the game's privacy terms; the SDK works only after this.
     */
    public void onUserAgreed(Context context) {
        mUserAgreed = true;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int code = mUserAgreed ? sLoginResultCode : CODE_NOT_LOGGED_IN;
        post(() -> {
            if (code == 0) {
                mLoggedIn = true;
                listener.finishLoginProcess(0, new MiAccountInfo(STAND_IN_UID, STAND_IN_SESSION, STAND_IN_NICKNAME));
            } else {
                listener.finishLoginProcess(code, null);
            }
        });
    }

    /**
     * @return 0: the pay was started; the answer comes to the listener
     */
    public int miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        sLastBuyInfo = buyInfo;
        int code;
        if (!mLoggedIn) {
            code = CODE_NOT_LOGGED_IN;
        } else if (buyInfo == null || TextUtils.isEmpty(buyInfo.getCpOrderId()) || buyInfo.getAmount() < 1) {
            code = CODE_PAY_FAILED;
        } else {
            code = sNextPayResultCode != null ? sNextPayResultCode : CODE_PAY_FAILED;
        }
        if (code == CODE_PAID) {
            sPaidOrders.add(buyInfo.getCpOrderId());
        }
        // A set answer serves one pay only.
        sNextPayResultCode = null;
        final int result = code;
        post(() -> listener.finishPayProcess(result));
        return 0;
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        final int code = sExitResultCode;
        post(() -> listener.onExit(code));
    }

    private synchronized void post(Runnable answer) {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        mMainHandler.post(answer);
    }
}
