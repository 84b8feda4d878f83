/*
 * Turns server-sent user-status messages into either a blocking alert dialog or a toast, and shows
 * a fixed login-expired dialog on request. processUserStatus picks the channel from remind_type.
 * An alert also needs the front flag, a valid main activity and no dialog already showing. When
 * those hold, showDialogTips closes other views and activities before adding the dialog. The
 * shared mUserStatusDialogShowing flag is set when a dialog is added and cleared only by its
 * confirm button, so one dialog shows at a time, and confirming a logout dialog posts a logout
 * event on the event bus.
 */
package com.teltatra.sdk.allin.channel.heartbeat;

import android.app.Activity;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ToastManager;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.view.AllinCommonDialog;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class UserStatusManager {
    private final static String TAG = "UserStatusManager";
    private final static int STATUS_REMIND_WAY_ALERT = 1;
    private final static int STATUS_REMIND_WAY_TOAST = 2;
    /**
     * True from the moment a dialog is added until its confirm click, and checked before each
     * alert so that a second alert is dropped rather than stacked.
     */
    private final AtomicBoolean mUserStatusDialogShowing = new AtomicBoolean(false);

    private UserStatusManager() {

    }

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and only once, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final UserStatusManager INSTANCE = new UserStatusManager();
    }

    public static UserStatusManager getInstance() {
        return UserStatusManager.SingletonHolder.INSTANCE;
    }

    public void processUserStatus(JSONObject jsonStatus, boolean isForFront) {
        if (jsonStatus == null)
            return;
        String message = jsonStatus.optString("message", "");
        boolean isLogout = jsonStatus.optBoolean("is_logout", false);
        // optInt yields 0 when remind_type is missing, which matches neither reminder way, so such
        // a status is only logged.
        int remindType = jsonStatus.optInt("remind_type");

        if (TextUtils.isEmpty(message)) {
            Flog.i(TAG, "processUserStatus message is empty");
            return;
        }

        Flog.i(TAG, "processUserStatus message = " + message + ", isLogout = " + isLogout + ", remindType = " + remindType);

        // Alerts need isForFront but toasts do not, so a status with remind_type 1 and isForFront
        // false shows nothing.
        if (remindType == STATUS_REMIND_WAY_ALERT && isForFront) {
            showUserStatusDialog(message, isLogout);
        } else if (remindType == STATUS_REMIND_WAY_TOAST) {
            showToastTips(message);
        }
    }

    private void showUserStatusDialog(String message, boolean isLogout) {
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();

        if (!NoneUtil.isValidActivity(activity)) {
            Flog.i(TAG, "showUserStatusDialog activity is null");
            return;
        }

        // A dialog that is already up wins, and this message is dropped rather than queued.
        if (mUserStatusDialogShowing.get()) {
            Flog.i(TAG, "showUserStatusDialog dialog is showing");
            return;
        }

        showDialogTips(activity, message, isLogout, STATUS_REMIND_WAY_ALERT);
    }

    public void showTokenExpiresDialog(boolean isForFront) {
        if (!isForFront) {
            Flog.i(TAG, "showTokenExpiresDialog not for front");
            return;
        }
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();

        if (!NoneUtil.isValidActivity(activity)) {
            Flog.i(TAG, "showTokenExpiresDialog activity is null");
            return;
        }

        if (mUserStatusDialogShowing.get()) {
            Flog.i(TAG, "showTokenExpiresDialog dialog is showing");
            return;
        }

        // Always forces logout on confirm, and the reported type is 2, the same number as
        // STATUS_REMIND_WAY_TOAST.
        showDialogTips(activity, "账号信息过期，请重新登录", true, STATUS_REMIND_WAY_ALERT + 1);
    }

    private void showToastTips(String message) {
        if (TextUtils.isEmpty(message))
            return;
        // Toasts use getLastActivity, while both dialog paths use getMainActivity.
        Activity activity = ActivityLifeCycleManager.ins().getLastActivity();

        if (!NoneUtil.isValidActivity(activity)) {
            Flog.i(TAG, "showToastTips activity is null");
            return;
        }

        // Messages over 20 characters use the full toast, so 21 characters go to showFullToast and
        // 20 go to showToast.
        if (message.length() > 20) {
            ToastManager.showFullToast(activity, message);
        } else {
            ToastManager.showToast(activity, message);
        }
    }

    private void showDialogTips(Activity activity, String srvMessage, final boolean isLogout, final int type) {
        // Clears every frame view and finishes the other activities first, so the non-cancelable
        // dialog is left alone on the main activity.
        closeAllView();
        // Wrap '~' in zero-width spaces
        String msgBreak = "\u200b~\u200b";
        // Zero-width spaces are Unicode line-break opportunities, which lets the text wrap beside
        // each '~'.
        String message = srvMessage.replace("~", msgBreak);
        final AllinCommonDialog.Builder builder = new AllinCommonDialog.Builder();
        builder.setMessage(message)
                .setTitle("提示")
                .setCancelable(false)
                .setPositiveButton("确认", view -> {
                    Flog.i(TAG, "showTipsDialog Confirm clicked, type = " + type);
                    reportDialogEvent("allin_sdk_heartbeat_popup_click", type);
                    // Clearing the flag before logout handling lets the next status show a dialog
                    // again.
                    mUserStatusDialogShowing.set(false);
                    if (isLogout) {
                        postLogoutEvent();
                    }
                    view.finish();
                });
        KwaiFrameViewManager.getInstance().add(activity, builder.create());
        // Set only after the add, so the flag marks a dialog that has already been handed to the
        // frame manager.
        mUserStatusDialogShowing.set(true);
        reportDialogEvent("allin_sdk_heartbeat_popup_show", type);
    }

    private void postLogoutEvent() {
        Flog.i(TAG, "postLogoutEvent");
        KwaiEventBus.buildEvent().setTag("received_heart_beat_logout").post();
    }

    /**
     * The main activity is read before views are removed and is skipped in the loop, so it stays
     * alive to host the dialog; invalid activities are skipped as well.
     */
    private void closeAllView() {
        Activity holdActivity = ActivityLifeCycleManager.ins().getMainActivity();
        KwaiFrameViewManager.getInstance().removeAllViews();
        List<Activity> activityList = ActivityLifeCycleManager.ins().getActivityList();
        if (activityList == null || activityList.isEmpty()) {
            return;
        }

        for (Activity act : activityList) {
            if (act == holdActivity) {
                continue;
            }
            if (!NoneUtil.isValidActivity(act)) {
                continue;
            }
            Flog.d(TAG, "heartbeat close activity=" + act.getComponentName());
            act.finish();
        }
    }

    private void reportDialogEvent(String event, int type) {
        HashMap<String, Object> report = new HashMap<>();
        report.put("type", type);
        // Every heartbeat popup report carries the dialog type under the "type" key.
        Reporter.report("heartbeat", "3.6.0", event, report);
    }
}
