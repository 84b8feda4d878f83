package com.teltatra.sdk.allin.base.allinbase.views.webview.container;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

/**
 * Works around Android issue 5497: in a full-screen window adjustResize does not shrink the content
 * when the soft keyboard opens. The content view is resized to the visible part of the window by
 * hand, and the keyboard state is reported to a listener.
 */
public class AndroidBug5497Workaround {
    private static final String TAG = "AndroidBug5497Workaround";

    private final View mChildOfContent;
    private final KeyBoardVisibleListener mListener;
    private final int mOriginalHeight;
    private int mUsableHeightPrevious;
    private boolean mKeyboardVisible;

    /**
     * Call after setContentView. Does nothing when the activity has no content view yet.
     */
    public static void assistActivity(Activity activity, KeyBoardVisibleListener listener) {
        if (activity == null) {
            return;
        }
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            Flog.d(TAG, "no content view to assist");
            return;
        }
        new AndroidBug5497Workaround(content.getChildAt(0), listener);
    }

    private AndroidBug5497Workaround(View childOfContent, KeyBoardVisibleListener listener) {
        mChildOfContent = childOfContent;
        mListener = listener;
        ViewGroup.LayoutParams params = childOfContent.getLayoutParams();
        mOriginalHeight = params != null ? params.height : ViewGroup.LayoutParams.MATCH_PARENT;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow == mUsableHeightPrevious) {
            return;
        }
        mUsableHeightPrevious = usableHeightNow;
        int fullHeight = mChildOfContent.getRootView().getHeight();
        if (fullHeight <= 0) {
            return;
        }
        int heightDifference = fullHeight - usableHeightNow;
        // More than a quarter of the window hidden means the keyboard is up.
        boolean visible = heightDifference > fullHeight / 4;
        ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
        if (params != null) {
            params.height = visible ? usableHeightNow : mOriginalHeight;
            mChildOfContent.setLayoutParams(params);
        }
        if (visible != mKeyboardVisible) {
            mKeyboardVisible = visible;
            if (mListener != null) {
                mListener.onChange(visible);
            }
        }
    }

    /**
     * The bottom of the visible frame; in a full-screen window the top is 0 even under the
     * status bar.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

    public interface KeyBoardVisibleListener {
        void onChange(boolean visible);
    }
}
