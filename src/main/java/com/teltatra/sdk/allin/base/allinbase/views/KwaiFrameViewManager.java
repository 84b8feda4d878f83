package com.teltatra.sdk.allin.base.allinbase.views;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of KwaiFrameViews shown over activities. Each view is a layer on its activity's decor
 * view; the last added visible view is on top and gets the back presses. Calls from other threads
 * are moved to the main thread.
 */
public class KwaiFrameViewManager {
    private static final String TAG = "KwaiFrameViewManager";
    private static volatile KwaiFrameViewManager sInstance;

    private final List<KwaiFrameView> mViews = new ArrayList<>();

    public static KwaiFrameViewManager getInstance() {
        if (sInstance == null) {
            synchronized (KwaiFrameViewManager.class) {
                if (sInstance == null) {
                    sInstance = new KwaiFrameViewManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Shows view over activity. A view already shown with the same group and view id is replaced.
     * Nothing happens when the activity is gone or finishing.
     */
    public void add(final Activity activity, final KwaiFrameView view) {
        if (!isMainThread()) {
            ThreadUtil.executeUI(() -> add(activity, view));
            return;
        }
        if (view == null) {
            return;
        }
        if (!NoneUtil.isValidActivity(activity)) {
            Flog.e(TAG, "add " + view.getViewId() + ": activity is not valid");
            return;
        }
        KwaiFrameView old = find(view.getGroupId(), view.getViewId());
        if (old != null && old != view) {
            old.finish();
        }
        // A view shown again leaves its old layer first.
        if (mViews.remove(view)) {
            view.detach();
        }
        FrameLayout layer;
        try {
            layer = view.attach(activity);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.addView(layer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            Flog.e(TAG, "add " + view.getGroupId() + "/" + view.getViewId() + " failed", t);
            view.detach();
            return;
        }
        mViews.add(view);
        Flog.d(TAG, "add " + view.getGroupId() + "/" + view.getViewId() + " to " + activity.getClass().getSimpleName());
    }

    /**
     * The last added view that is shown and whose activity is still alive; null when none.
     */
    public KwaiFrameView getTopVisibleView() {
        pruneDeadViews();
        for (int i = mViews.size() - 1; i >= 0; i--) {
            KwaiFrameView view = mViews.get(i);
            FrameLayout layer = view.getLayerView();
            if (layer != null && layer.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return null;
    }

    /**
     * Gives a back press to the top visible view. True when there was one to take it.
     */
    public boolean handleBackPressed() {
        KwaiFrameView top = getTopVisibleView();
        if (top == null) {
            return false;
        }
        Flog.d(TAG, "handleBackPressed by " + top.getGroupId() + "/" + top.getViewId());
        top.onBackPressed();
        return true;
    }

    public void hide(String groupId, String viewId) {
        setVisibility(groupId, viewId, View.GONE);
    }

    public void show(String groupId, String viewId) {
        setVisibility(groupId, viewId, View.VISIBLE);
    }

    /**
     * Finishes every view, newest first.
     */
    public void removeAllViews() {
        if (!isMainThread()) {
            ThreadUtil.executeUI(this::removeAllViews);
            return;
        }
        List<KwaiFrameView> views = new ArrayList<>(mViews);
        for (int i = views.size() - 1; i >= 0; i--) {
            views.get(i).finish();
        }
        mViews.clear();
    }

    /**
     * Called by KwaiFrameView.finish().
     */
    void remove(final KwaiFrameView view) {
        if (!isMainThread()) {
            ThreadUtil.executeUI(() -> remove(view));
            return;
        }
        if (view == null) {
            return;
        }
        mViews.remove(view);
        if (view.detach()) {
            Flog.d(TAG, "remove " + view.getGroupId() + "/" + view.getViewId());
        }
    }

    private void setVisibility(final String groupId, final String viewId, final int visibility) {
        if (!isMainThread()) {
            ThreadUtil.executeUI(() -> setVisibility(groupId, viewId, visibility));
            return;
        }
        KwaiFrameView view = find(groupId, viewId);
        if (view != null && view.getLayerView() != null) {
            view.getLayerView().setVisibility(visibility);
        }
    }

    private KwaiFrameView find(String groupId, String viewId) {
        for (KwaiFrameView view : mViews) {
            if (TextUtils.equals(groupId, view.getGroupId()) && TextUtils.equals(viewId, view.getViewId())) {
                return view;
            }
        }
        return null;
    }

    /**
     * Views left on destroyed or finishing activities are finished.
     */
    private void pruneDeadViews() {
        for (int i = mViews.size() - 1; i >= 0; i--) {
            KwaiFrameView view = mViews.get(i);
            if (!NoneUtil.isValidActivity(view.getActivity())) {
                mViews.remove(i);
                view.finish();
            }
        }
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
