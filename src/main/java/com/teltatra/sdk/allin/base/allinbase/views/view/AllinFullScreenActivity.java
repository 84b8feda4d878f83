/*
 * A full-screen base Activity. During onCreate it drops the title bar, hides the status and
 * navigation bars, and on Android 9+ lets content extend into the cutout's short edges. It then
 * fetches notch metrics once, caches them, and passes them to a portrait or landscape hook chosen
 * by the current orientation; both hooks are empty here for subclasses to override. Lifecycle,
 * result and permission callbacks are forwarded to ActivityLifeCycleManager. The back key goes
 * first to the top KwaiFrameView when that view belongs to this activity.
 */
package com.teltatra.sdk.allin.base.allinbase.views.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.teltatra.sdk.allin.base.allinbase.entity.NotchProperty;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.notchscreentool.INotchScreen;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.notchscreentool.NotchScreenManager;
import com.teltatra.sdk.allin.base.allinbase.utils.ScreenUtils;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;

public class AllinFullScreenActivity extends Activity {

    /**
     * Starts at 0 (ORIENTATION_UNDEFINED), so the first configuration change carrying a real
     * orientation counts as a change.
     */
    private int mOrientation;

    /**
     * Stays null until the notch callback delivers non-null info; orientation changes before then
     * trigger no hook.
     */
    private NotchProperty mNotchProperty;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityLifeCycleManager.ins().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityLifeCycleManager.ins().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityLifeCycleManager.ins().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before content is set, or Android throws; subclasses
        // therefore need to call super.onCreate before setContentView.
        hideActionStatusBar();
        ScreenUtils.hideBottomStatusBar(this);
        displayCutoutModeShortEdges();
        adapterNotchScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the navigation bar again each time the window regains focus.
        if (hasFocus) {
            ScreenUtils.hideBottomStatusBar(this);
        }
    }

    /**
     * Empty hook; runs with cached notch metrics whenever the orientation is portrait.
     */
    public void onAdapterNotchScreenForPortrait(NotchProperty notchProperty) {
    }

    /**
     * Empty hook; runs for every orientation that is not portrait.
     */
    public void onAdapterNotchScreenForLandscape(NotchProperty notchProperty) {
    }

    private void adapterNotchScreen() {
        if (mNotchProperty != null) {
            onAdapterNotchScreen(mNotchProperty);
        } else {
            // If the callback delivers null, nothing is cached and neither hook is ever called.
            NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
                @Override
                public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                    if (notchScreenInfo != null) {
                        mNotchProperty = new NotchProperty();
                        mNotchProperty.notchHeight = notchScreenInfo.notchHeight;
                        mNotchProperty.statusBarHeight = notchScreenInfo.statusBarHeight;
                        mNotchProperty.navigationBarHeight = notchScreenInfo.navigationBarHeight;

                        onAdapterNotchScreen(mNotchProperty);
                    }
                }
            });
        }
    }

    private void onAdapterNotchScreen(NotchProperty notchProperty) {
        // Any orientation other than PORTRAIT, including UNDEFINED, takes the landscape branch.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            // 竖屏
            onAdapterNotchScreenForPortrait(notchProperty);
        } else {
            // 横屏
            onAdapterNotchScreenForLandscape(notchProperty);
        }
    }


    private void hideActionStatusBar() {
        // 隐藏标题栏并全屏显示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void displayCutoutModeShortEdges() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        // Below Android 9 the attributes are written back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // android 9.0 相机区域显示
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        window.setAttributes(lp);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ActivityLifeCycleManager.ins().onConfigurationChanged(this, newConfig);

        // This callback arrives only when the activity handles configuration changes itself;
        // otherwise Android recreates the activity and onCreate repeats the notch query.
        if (mOrientation != newConfig.orientation) {
            //屏幕方向已更改
            mOrientation = newConfig.orientation;
            if (mNotchProperty != null) {
                onAdapterNotchScreen(mNotchProperty);
            }
        }
    }

    @Override
    protected void onRestart() {
        // Hides the navigation bar before the framework restart work runs.
        ScreenUtils.hideBottomStatusBar(this);
        super.onRestart();
        ActivityLifeCycleManager.ins().onRestart(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the top visible view belongs to this activity and the manager
        // reports it handled. Any other case falls through to the default behaviour, which
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            KwaiFrameView dialog = KwaiFrameViewManager.getInstance().getTopVisibleView();
            if (dialog != null && dialog.getActivity() == this) {
                if (KwaiFrameViewManager.getInstance().handleBackPressed()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
