/*
 * Runs a test overlay over the game's main activity, backed by a bounded in-memory log. showView
 * and hideView post to the UI thread to add or finish one reused MockFloatView. The first
 * successful showView sets mockOpened and fires OnOpenMockCallback once. showLog appends to
 * logLines under that list's lock and posts a refresh, while the view reads the same list through
 * logText. The panel's clear button empties that shared list, not only the display.
 */
package com.teltatra.sdk.allin.comp.tools_mock;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test tool: a floating "Mock" ball over the game that opens a panel with this device's host, app
 * id and device id and the tool's log (showLog). The first time the ball is shown, mock mode opens
 * and the OnOpenMockCallback hears it (ToolsMockTemplate then starts the API monitor). Touches
 * outside the ball and panel reach the game.
 */
public class ToolsMockModel {
    private static final String TAG = "ToolsMockModel";
    /**
     * Cap on kept lines; adding the 201st drops the oldest.
     */
    private static final int MAX_LOG_LINES = 200;

    private final String host;
    private final String appId;
    private final String deviceId;
    private final List<String> logLines = new ArrayList<>();
    /**
     * Read on the UI thread inside showView, so set it before the first showView to hear the
     * opening.
     */
    private OnOpenMockCallback openMockCallback;
    /**
     * Created on the first showView and kept afterwards; hideView finishes it without clearing the
     * field, so a later showView re-adds the same instance.
     */
    private MockFloatView floatView;
    /**
     * Touched only inside UI-thread tasks, so it needs no lock.
     */
    private boolean mockOpened;

    public ToolsMockModel(String host, String appId, String deviceId) {
        this.host = host;
        this.appId = appId;
        this.deviceId = deviceId;
    }

    public void setOpenMockCallback(OnOpenMockCallback callback) {
        this.openMockCallback = callback;
    }

    public void init() {
        Flog.d(TAG, "mock tool for app " + appId + ", device " + deviceId + ", host " + host);
    }

    /**
     * Shows the ball over the game's activity (again after hideView).
     */
    public void showView() {
        ThreadUtil.executeUI(() -> {
            Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
            // Without a main activity nothing is shown and mockOpened stays false, so a later
            // showView can still open mock mode.
            if (activity == null) {
                Flog.e(TAG, "no activity for the mock float");
                return;
            }
            if (floatView == null) {
                floatView = new MockFloatView(new Bundle());
            }
            KwaiFrameViewManager.getInstance().add(activity, floatView);
            // Only the first successful showView fires the callback; hiding and showing again does
            // not.
            if (!mockOpened) {
                mockOpened = true;
                if (openMockCallback != null) {
                    openMockCallback.onOpenMock();
                }
            }
        });
    }

    public void hideView() {
        ThreadUtil.executeUI(() -> {
            if (floatView != null) {
                floatView.finish();
            }
        });
    }

    /**
     * Adds a line to the tool's log (the last 200 are kept) and to the open panel.
     */
    public void showLog(final String line) {
        Flog.d(TAG, line);
        // logLines is shared with the UI-thread readers and the clear button, so each access holds
        // its lock.
        synchronized (logLines) {
            logLines.add(line);
            if (logLines.size() > MAX_LOG_LINES) {
                // Drops at most one line per add, which keeps the size at 200 because each add
                // raises it by one.
                logLines.remove(0);
            }
        }
        ThreadUtil.executeUI(() -> {
            // Before the view exists the line is only stored; initView shows it once the panel is
            // built.
            if (floatView != null) {
                floatView.refreshLog();
            }
        });
    }

    /**
     * Copies the lines under the lock into one string, each followed by a newline; an empty log
     * gives an empty string.
     */
    private String logText() {
        StringBuilder text = new StringBuilder();
        synchronized (logLines) {
            for (String line : logLines) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    public interface OnOpenMockCallback {
        void onOpenMock();
    }

    /**
     * The ball and its panel, drawn in code: a layer that lets touches through.
     */
    private class MockFloatView extends KwaiFrameView {
        private View panel;
        private TextView logView;

        MockFloatView(Bundle params) {
            super(params);
        }

        @Override
        protected View onCreateRootView() {
            Activity activity = getActivity();
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.END);

            TextView ball = new TextView(activity);
            ball.setText("Mock");
            ball.setTextColor(Color.WHITE);
            ball.setGravity(Gravity.CENTER);
            GradientDrawable ballBg = new GradientDrawable();
            ballBg.setShape(GradientDrawable.OVAL);
            ballBg.setColor(0xCCFF6D02);
            ball.setBackground(ballBg);
            int ballSize = dp(48);
            root.addView(ball, new LinearLayout.LayoutParams(ballSize, ballSize));

            LinearLayout panelLayout = new LinearLayout(activity);
            panelLayout.setOrientation(LinearLayout.VERTICAL);
            panelLayout.setBackgroundColor(0xE6222222);
            panelLayout.setPadding(dp(8), dp(8), dp(8), dp(8));
            // The panel starts hidden, so only the ball covers the game until it is tapped.
            panelLayout.setVisibility(View.GONE);

            TextView header = new TextView(activity);
            header.setTextColor(Color.WHITE);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Written once when the view is built; host, app id and device id are final, so it
            // never needs refreshing.
            header.setText("host: " + host + "\napp_id: " + appId + "\ndevice_id: " + deviceId);
            panelLayout.addView(header);

            ScrollView scrollView = new ScrollView(activity);
            logView = new TextView(activity);
            logView.setTextColor(0xFFB8F5B8);
            logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            scrollView.addView(logView);
            // The log area is a fixed 280 by 200 dp box that scrolls when the text is longer.
            panelLayout.addView(scrollView, new LinearLayout.LayoutParams(dp(280), dp(200)));

            TextView clear = new TextView(activity);
            clear.setText("清空日志");
            clear.setTextColor(Color.WHITE);
            clear.setPadding(0, dp(6), 0, 0);
            clear.setOnClickListener(v -> {
                // Clears the stored lines themselves, so the next showLog starts from an empty
                // log.
                synchronized (logLines) {
                    logLines.clear();
                }
                refreshLog();
            });
            panelLayout.addView(clear);
            root.addView(panelLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Stored in the field before the ball listener is set, since that listener and
            // onBackPressed toggle it.
            panel = panelLayout;
            ball.setOnClickListener(v -> {
                panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                refreshLog();
            });
            return root;
        }

        @Override
        protected void initView() {
            refreshLog();
        }

        void refreshLog() {
            if (logView != null) {
                logView.setText(logText());
            }
        }

        @Override
        protected void onBackPressed() {
            // Back closes the open panel first, then the ball (showMockFloat brings it back).
            if (panel != null && panel.getVisibility() == View.VISIBLE) {
                panel.setVisibility(View.GONE);
            } else {
                finish();
            }
        }

        @Override
        protected int backgroundColor() {
            // No backdrop: only the ball and panel are drawn over the game.
            return Color.TRANSPARENT;
        }

        @Override
        protected boolean isModal() {
            return false;
        }

        @Override
        protected FrameLayout.LayoutParams getLayoutParams() {
            // Wraps its content and sits at the screen's right edge, vertically centered, 8 dp
            // from the edge.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
            params.rightMargin = dp(8);
            return params;
        }

        @Override
        protected String groupId() {
            return "tools_mock";
        }

        @Override
        protected String viewId() {
            return "mock_float";
        }

        private int dp(int value) {
            // Converts dp to pixels with the activity's display density and truncates: at density
            // 2.625, dp(48) gives 126 px and dp(8) gives 21 px.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    getActivity().getResources().getDisplayMetrics());
        }
    }
}
