package com.teltatra.sdk.allin.plugin.wiki.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

/**
 * Watches an activity's window for the soft keyboard: when the visible part of the decor view
 * shrinks or grows by more than KEYBOARD_MIN_HEIGHT pixels, the keyboard is taken as shown or
 * hidden and the listener gets the height of that change.
 */
public class SoftKeyBoardListener {

    private static final String TAG = "SoftKeyBoardListener";

    /**
     * Smaller changes of the visible height (status or navigation bar) are not a keyboard.
     */
    private static final int KEYBOARD_MIN_HEIGHT = 200;

    private final View rootView;

    /**
     * Visible height at the last change, 0 before the first layout.
     */
    private int rootViewVisibleHeight;

    private OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;

    private SoftKeyBoardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                if (rootViewVisibleHeight == visibleHeight) {
                    return;
                }
                int diff = rootViewVisibleHeight - visibleHeight;
                if (diff > KEYBOARD_MIN_HEIGHT) {
                    // 可见区域变小，软键盘弹出
                    rootViewVisibleHeight = visibleHeight;
                    if (onSoftKeyBoardChangeListener != null) {
                        onSoftKeyBoardChangeListener.keyBoardShow(diff);
                    }
                } else if (-diff > KEYBOARD_MIN_HEIGHT) {
                    // 可见区域变大，软键盘收起
                    rootViewVisibleHeight = visibleHeight;
                    if (onSoftKeyBoardChangeListener != null) {
                        onSoftKeyBoardChangeListener.keyBoardHide(-diff);
                    }
                }
            }
        });
    }

    /**
     * Registers a new watcher on the activity's window; each call adds one, and a watcher lives as
     * long as the window.
     */
    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        if (activity == null || activity.getWindow() == null) {
            Flog.d(TAG, "activity or window is null, cannot listen to the soft keyboard");
            return;
        }
        SoftKeyBoardListener softKeyBoardListener = new SoftKeyBoardListener(activity);
        softKeyBoardListener.onSoftKeyBoardChangeListener = listener;
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
