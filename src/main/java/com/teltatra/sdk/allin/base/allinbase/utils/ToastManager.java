/*
 * Shows short text or custom views one at a time as toast-like overlay windows added through an
 * Activity's WindowManager. Each public call wraps the display work in a Runnable, and
 * enqueueToast stores it with its duration in a Message on a static queue. processNextMessage
 * hands a message to the main-thread handler only while no toast is in progress. The handler runs
 * the Runnable, which adds the view and schedules its removal, then waits the duration plus 500 ms
 * before clearing isProcessing and pulling the next message. When the given context is not an
 * Activity, the last Activity tracked by ActivityLifeCycleManager is used.
 */
package com.teltatra.sdk.allin.base.allinbase.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;

import java.util.LinkedList;
import java.util.Queue;

public class ToastManager {

    private static final String TAG = "ToastManager";
    /**
     * Durations in milliseconds. Each one sets both when the view is removed and how long the
     * queue stays blocked, which is the duration plus 500 ms.
     */
    private static final int LENGTH_SHORT = 2000;
    private static final int LENGTH_LONG = 3500;
    // 单行最多显示的字数，用于计算最大宽度
    public static final int NUM = 20;

    /**
     * Pending toasts in FIFO order, touched only inside the two synchronized methods.
     */
    private static final Queue<Message> mToastQueue = new LinkedList<>();
    /**
     * True from the moment a message is sent to the handler until the delayed callback clears it.
     * It is volatile because that callback writes it on the main thread outside the class lock.
     */
    private static volatile boolean isProcessing = false;

    /**
     * Bound to the main looper, so each toast's Runnable runs on the UI thread whichever thread
     * made the call.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Runnable runnable = (Runnable) msg.obj;
            if (runnable != null) {
                runnable.run();
                // The next toast starts only after the display time plus 500 ms. With two
                // showToast calls, the first appears at about 0 ms, its removal is due at 2000 ms,
                // and the second appears at about 2500 ms.
                sMainHandler.postDelayed(() -> {
                    isProcessing = false;
                    processNextMessage();
                }, msg.arg1 + 500);
            } else {
                // A message without a Runnable releases the slot on the next loop pass instead of
                // waiting.
                sMainHandler.post(() -> {
                    isProcessing = false;
                    processNextMessage();
                });
            }
        }
    };

    public static void showToast(final Context context, final String text) {
        // Only the text is captured here; the view is built when the handler runs the Runnable.
        enqueueToast(() -> showDefaultToastView(context, text), LENGTH_SHORT);
    }

    /**
     * @deprecated 参数flag现在已经没有作用
     */
    @Deprecated
    public static void showToast(final Context context, final String text, int flagToast) {
        // The flag is ignored; this method and the next two deprecated methods behave exactly like
        // showToast(Context, String).
        showToast(context, text);
    }

    @Deprecated
    public static void showToastPop(final Context context, final String text) {
        showToast(context, text);
    }

    @Deprecated
    public static void showToastInterval(final Context context, final String text) {
        showToast(context, text);
    }

    public static void showCustomizeToast(final Context context, final String text,
                                          final WindowManager.LayoutParams layoutParams) {
        enqueueToast(() -> showCustomizeToastView(context, text, layoutParams), LENGTH_SHORT);
    }

    public static void showCustomizeToast(final Context context, final View toastView) {
        enqueueToast(() -> showCustomizeToastView(context, toastView), LENGTH_SHORT);
    }

    public static void showCustomizeToast(final Context context, final View toastView,
                                          final WindowManager.LayoutParams layoutParams) {
        enqueueToast(() -> showCustomizeToastView(context, toastView, layoutParams),
                LENGTH_SHORT);
    }

    public static void showWelComeToast(Context context, final String text) {
        // The layout params are built now, on the caller's thread, while the view is created only
        // when the toast leaves the queue.
        WindowManager.LayoutParams lp = createWelcomeLayoutParams(context);
        enqueueToast(() -> showCustomizeToastView(context, text, lp), LENGTH_SHORT);
    }

    public static void showFullToast(final Context context, final String text) {
        // Queued with LENGTH_LONG, so this toast blocks the queue for 4000 ms.
        enqueueToast(() -> showCustomizeFullToastView(context, text), LENGTH_LONG);
    }

    /**
     * Synchronized with processNextMessage so that adding a message and checking the busy flag
     * cannot interleave with another caller. The direct call starts display at once when nothing
     * is showing.
     */
    private static synchronized void enqueueToast(Runnable runnable, int length) {
        Message msg = Message.obtain();
        msg.obj = runnable;
        msg.arg1 = length;
        mToastQueue.add(msg);
        processNextMessage();
    }

    private static synchronized void processNextMessage() {
        // A busy flag or an empty queue leaves messages waiting; after each toast, the handler's
        // delayed callback is what moves the queue forward.
        if (isProcessing || mToastQueue.isEmpty())
            return;
        isProcessing = true;
        Message msg = mToastQueue.poll();
        if (msg != null) {
            // Once sent, the pooled Message belongs to the handler and must not be reused here.
            sMainHandler.sendMessage(msg);
        } else {
            isProcessing = false;
        }
    }

    private static void showDefaultToastView(Context context, String text) {
        TextView toastView = createToastView(context, text);
        // A failed view build drops this toast silently; unlike the custom-text variant, empty
        // text is not rejected here.
        if (toastView == null) {
            return;
        }
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ActivityLifeCycleManager.ins().getLastActivity();
        }
        showDefaultToastWindow(activity, toastView);
    }

    private static void showCustomizeToastView(Context context, String text,
                                               WindowManager.LayoutParams layoutParams) {
        // Rejects empty text and null params before resolving the Activity, logging the reason.
        if (TextUtils.isEmpty(text)) {
            Flog.e(TAG, "showCustomizeToastView message is empty");
            return;
        }
        if (layoutParams == null) {
            Flog.e(TAG, "showCustomizeToastView params is null");
            return;
        }
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ActivityLifeCycleManager.ins().getLastActivity();
        }
        if (!NoneUtil.isValidActivity(activity)) {
            Flog.e(TAG, "showCustomizeToastView activity is null or finishing");
            return;
        }
        // The view is built with the original context, not with the resolved Activity.
        TextView toastView = createToastView(context, text);
        if (toastView == null) {
            return;
        }
        final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(toastView, layoutParams);

        // Removal is scheduled LENGTH_SHORT after adding; the getParent check skips a view that is
        // no longer attached.
        ThreadUtil.executeUIDelay(() -> {
            if (windowManager != null && toastView != null && toastView.getParent() != null) {
                windowManager.removeView(toastView);
            }
        }, LENGTH_SHORT);
    }

    private static void showCustomizeToastView(Context context, View toastView) {
        if (toastView == null) {
            Flog.e(TAG, "showCustomizeToastView toastView is null");
            return;
        }
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ActivityLifeCycleManager.ins().getLastActivity();
        }
        if (!NoneUtil.isValidActivity(activity)) {
            return;
        }
        final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Uses the default centred params because the caller supplied only a view.
        windowManager.addView(toastView, createLayoutParams());
        ThreadUtil.executeUIDelay(() -> {
            if (windowManager != null && toastView != null && toastView.getParent() != null) {
                windowManager.removeView(toastView);
            }
        }, LENGTH_SHORT);
    }

    private static void showCustomizeToastView(Context context, View toastView, WindowManager.LayoutParams layoutParams) {
        if (toastView == null) {
            Flog.e(TAG, "showCustomizeToastView toastView is null");
            return;
        }
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ActivityLifeCycleManager.ins().getLastActivity();
        }
        if (!NoneUtil.isValidActivity(activity)) {
            return;
        }
        final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(toastView, layoutParams);
        ThreadUtil.executeUIDelay(() -> {
            if (windowManager != null && toastView != null && toastView.getParent() != null) {
                windowManager.removeView(toastView);
            }
        }, LENGTH_SHORT);
    }

    private static TextView createToastView(Context context, String text) {
        try {
            // Styles the view as centred white text, with size and padding from the allin_teltatra
            // dimens and the global toast background. Any Throwable, such as a missing resource,
            // returns null, so callers skip the toast.
            TextView tv = new TextView(context);
            tv.setText(text);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            int textSize = context.getResources().getDimensionPixelSize(ResUtil.getDimen(context, "allin_teltatra_28px"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            int paddingHorizontal = context.getResources().getDimensionPixelSize(ResUtil.getDimen(context, "allin_teltatra_24px"));
            int paddingVertical = context.getResources().getDimensionPixelSize(ResUtil.getDimen(context, "allin_teltatra_16px"));
            tv.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            tv.setMaxWidth(textSize * NUM + paddingHorizontal * 2);
            tv.setBackgroundResource(ResUtil.getDrawable(context, "allin_teltatra_global_toast_bg"));
            tv.setSystemUiVisibility(5894);
            return tv;
        } catch (Throwable e) {
            Flog.e(TAG, "createToastView error", e);
            return null;
        }
    }

    private static void showDefaultToastWindow(Activity activity, TextView toastView) {
        if (!NoneUtil.isValidActivity(activity)) {
            return;
        }
        if (toastView == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(toastView, createLayoutParams());
        ThreadUtil.executeUIDelay(() -> {
            if (windowManager != null && toastView != null && toastView.getParent() != null) {
                windowManager.removeView(toastView);
            }
        }, LENGTH_SHORT);
    }

    private static WindowManager.LayoutParams createLayoutParams() {
        // A centred wrap-content overlay of application window type, attached through the resolved
        // Activity's WindowManager.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        // NOT_FOCUSABLE and NOT_TOUCHABLE let keys and touches reach the Activity underneath, and
        // KEEP_SCREEN_ON keeps the screen awake while the toast is attached.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // The cutout mode field exists only from API 28, so it is set only there; it lets the
        // window extend into a notch on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        return layoutParams;
    }

    private static WindowManager.LayoutParams createWelcomeLayoutParams(Context context) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // 返回ToastView位置，默认值设置成Gravity.CENTER，而此处设置成Gravity.TOP
        layoutParams.gravity = Gravity.TOP;
        try {
            // The offset from the top comes from a dimen resource; if the lookup throws, 70 dp
            // converted by DimensionUtil is used instead.
            int marginTop = context.getResources().getDimensionPixelSize(ResUtil.getDimen(context, "allin_teltatra_153px"));
            layoutParams.y = marginTop;
        } catch (Exception e) {
            layoutParams.y = DimensionUtil.dp2px(70.0F);
        }
        // FLAG_NOT_TOUCHABLE 让触摸事件穿透到下层的Activity
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        return layoutParams;
    }

    private static void showCustomizeFullToastView(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            Flog.e(TAG, "showCustomizeToastView message is empty");
            return;
        }
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ActivityLifeCycleManager.ins().getLastActivity();
        }
        if (!NoneUtil.isValidActivity(activity)) {
            Flog.e(TAG, "showCustomizeToastView activity is null or finishing");
            return;
        }
        TextView toastView = createToastView(context, text);
        if (toastView == null) {
            return;
        }
        // Unlike the other variants, this one wraps window creation and addView in a try and logs
        // any failure.
        try {
            WindowManager.LayoutParams layoutParams = createFullLayoutParams(context);
            final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(toastView, layoutParams);

            // Removal uses LENGTH_LONG to match the duration this toast was queued with.
            ThreadUtil.executeUIDelay(() -> {
                if (windowManager != null && toastView != null && toastView.getParent() != null) {
                    windowManager.removeView(toastView);
                }
            }, LENGTH_LONG);
        } catch (Exception e) {
            Flog.e(TAG, "showCustomizeFullToastView error", e);
        }
    }

    private static WindowManager.LayoutParams createFullLayoutParams(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The window is 80% of the display width, truncated; for example, 1080 px gives 864 px.
        int screenWidth = (int) (dm.widthPixels * 0.8);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        return layoutParams;
    }
}
