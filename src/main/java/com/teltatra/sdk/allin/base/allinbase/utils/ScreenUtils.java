/*
 * Reads screen and window geometry: orientation, the content view and its visible frame, system
 * bar heights taken from framework dimension resources, the real display size, and a notch
 * rectangle derived from that size. It also hides the system bars by posting immersive-mode flags
 * to an Activity's decor view. The methods share no state; calculateNotchRect combines
 * getScreenSize with isPortrait.
 */
package com.teltatra.sdk.allin.base.allinbase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

/**
 * 屏幕相关工具类
 */
public class ScreenUtils {
    private static final String TAG = "ScreenUtils";

    /**
     * 判断是否是竖屏模式
     */
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 获取内容区域高度
     */
    public static int getContentViewHeight(Activity activity) {
        // Returns 0 until the content view has been laid out.
        return getContentView(activity).getHeight();
    }

    /**
     * 获取内容区域显示区域
     */
    public static Rect getContentViewDisplayFrame(Activity activity) {
        View contentView = getContentView(activity);
        Rect displayFrame = new Rect();
        // Fills the rect with the part of the window not covered by system decoration, such as the
        // status bar or an open soft keyboard, in screen coordinates.
        contentView.getWindowVisibleDisplayFrame(displayFrame);
        return displayFrame;
    }

    /**
     * 获取内容区域
     */
    public static View getContentView(Activity activity) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        return decorView.findViewById(android.R.id.content);
    }

    /**
     * 获取导航栏高度
     */
    public static int getNavigationBarHeight(Context context) {
        return getDimensionPixel(context, "navigation_bar_height");
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        return getDimensionPixel(context, "status_bar_height");

    }

    /**
     * 获取系统尺寸
     */
    private static int getDimensionPixel(Context context, String name) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the framework has no dimen with that name, so a missing bar
        // height reads as 0 instead of throwing.
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * 获取屏幕大小
     */
    public static int[] getScreenSize(Context context) {
        int[] screenSize = new int[2];
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        // getRealSize includes the areas used by the system bars, and its axes follow the current
        // rotation.
        display.getRealSize(point);
        screenSize[0] = point.x;
        screenSize[1] = point.y;
        return screenSize;

    }

    /**
     * 计算屏幕刘海区域
     */
    public static Rect calculateNotchRect(Context context, int notchWidth, int notchHeight) {
        int[] screenSize = getScreenSize(context);
        int sWidth = screenSize[0];
        int sHeight = screenSize[1];
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // In portrait the notch is centred on the top edge. For example, on a 1080x2340 screen a
        // 200x80 notch gives left (1080-200)/2=440, right 640, top 0 and bottom 80.
        if (isPortrait(context)) {
            left = (sWidth - notchWidth) / 2;
            top = 0;
            right = left + notchWidth;
            bottom = notchHeight;
        } else {
            left = 0;
            top = (sHeight - notchWidth) / 2;
            right = notchHeight;
            bottom = top + notchWidth;
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * 隐藏底部虚拟导航栏
     */
    public static void hideBottomStatusBar(final Activity activity) {
        if (!NoneUtil.isValidActivity(activity)) {
            return;
        }
        Flog.d(TAG, "hideBottomStatusBar");
        try {
            View view = activity.getWindow().getDecorView();
            // The flags are applied 100 ms later through the decor view's queue; the try covers
            // only the scheduling, not the later setSystemUiVisibility call.
            view.postDelayed(() -> {
                // The LAYOUT_* flags lay the content out as if the bars were absent, so the
                // content does not shift when the bars hide or reappear.
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // 隐藏导航栏
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // 隐藏通知栏
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        // 防止点击屏幕，系统控制栏显式出来。
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                view.setSystemUiVisibility(uiOptions);
            }, 100L);
        } catch (Throwable ignored) {
            Flog.e(TAG, "hideBottomStatusBar error:", ignored);
        }
    }

}
