/*
 * Runs one self-rescheduling polling loop per process. init starts it once. Each beat calls the
 * heartbeat endpoint, passes on a token expiry or a user status, and schedules the next beat from
 * the answer's interval clamped to 10..600 seconds, or after 60 seconds on failure. The
 * expiredToken field links the beats: once the backend marks a token expired, no requests go out
 * until the current login token differs from it.
 */
package com.teltatra.sdk.allin.core.allin.heartbeat;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.channel.heartbeat.UserStatusManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.base.ActivityStackManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Polls the backend's heartbeat from SDK init on. A user status in the answer (kick-out, notice)
 * goes to UserStatusManager, which shows it as a dialog (app in front) or a toast; an expired
 * token shows the token-expired dialog once for that token.
 */
public class AllinHeartBeat {
    private static final String TAG = "AllinHeartBeat";

    /** Seconds between beats when the answer does not say. */
    private static final int DEFAULT_INTERVAL = 60;
    /**
     * Bounds for every delay passed to scheduleNext; see the clamp there.
     */
    private static final int MIN_INTERVAL = 10;
    private static final int MAX_INTERVAL = 600;

    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * The same Runnable instance is reused for every schedule, and each run posts exactly one
     * successor, after its own answer or failure.
     */
    private final Runnable beatTask = this::beat;
    /** The login token the backend called expired; no beats are sent while it is still in use. */
    private volatile String expiredToken;

    private static class Holder {
        private static final AllinHeartBeat INS = new AllinHeartBeat();
    }

    public static AllinHeartBeat getInstance() {
        return Holder.INS;
    }

    private AllinHeartBeat() {
    }

    /**
     * Starts the beats (the first one now); later calls do nothing.
     */
    public void init() {
        // compareAndSet makes concurrent first calls safe: only the caller that flips false to
        // true starts the loop.
        if (!started.compareAndSet(false, true)) {
            Flog.d(TAG, "init, already started");
            return;
        }
        Flog.d(TAG, "init");
        ThreadUtil.executeUIDelay(beatTask);
    }

    private void beat() {
        String token = currentToken();
        // Compares against the token read at the start of this beat. A null or empty expiredToken
        // never matches, so beats go on. After a new login the token differs, and requests resume.
        if (!TextUtils.isEmpty(expiredToken) && expiredToken.equals(token)) {
            Flog.d(TAG, "token expired, wait for a new login");
            scheduleNext(DEFAULT_INTERVAL);
            return;
        }
        KwaiHttp.ins().create(HeartBeatRequest.class)
                .heartBeat(AllinHostConstant.getINS().getHostGame(), AllinDataManager.getInstance().getAppId())
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject data) {
                        // Read before the result check, so even an answer whose result is not 1
                        // sets the delay; a missing field gives 60.
                        int interval = data.optInt("interval", DEFAULT_INTERVAL);
                        if (data.optInt("result") == 1) {
                            // Passes the token captured at the start of the beat, so an expiry
                            // marks the token that was in use when the request went out, even if a
                            // login happened meanwhile.
                            handleBeat(data, token, isForFront());
                        } else {
                            Flog.w(TAG, "heartbeat result: " + data.optInt("result") + " " + data.optString("error_msg"));
                        }
                        scheduleNext(interval);
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        Flog.w(TAG, "heartbeat failure: " + e.getErrorCode() + " " + e.getMessage());
                        scheduleNext(DEFAULT_INTERVAL);
                    }
                });
    }

    private void handleBeat(JSONObject data, String token, boolean isForFront) {
        if (data.optBoolean("token_expired", false)) {
            Flog.i(TAG, "token expired");
            // Returns right away: a user_status in the same answer is ignored while the token is
            // expired.
            expiredToken = token;
            UserStatusManager.getInstance().showTokenExpiresDialog(isForFront);
            return;
        }
        JSONObject userStatus = data.optJSONObject("user_status");
        if (userStatus != null) {
            UserStatusManager.getInstance().processUserStatus(userStatus, isForFront);
        }
    }

    private void scheduleNext(int intervalSeconds) {
        // Examples of the clamp: 5 becomes 10, 60 stays 60, 1000 becomes 600, and 0 or a negative
        // value becomes 10.
        int seconds = Math.max(MIN_INTERVAL, Math.min(MAX_INTERVAL, intervalSeconds));
        // Multiplying by 1000L does the millisecond arithmetic in long.
        ThreadUtil.executeUIDelay(beatTask, seconds * 1000L);
    }

    private static String currentToken() {
        try {
            // Any exception gives null, and a null token never equals a non-empty expiredToken, so
            // beats continue.
            return AllinDataManager.getInstance().getUserData().getSdkToken();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isForFront() {
        try {
            // Any exception gives false, so the user status is then handled as if the app were in
            // the background.
            return ActivityStackManager.getInstance().isForeground();
        } catch (Exception e) {
            return false;
        }
    }
}
