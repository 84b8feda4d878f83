/*
 * Shows a full-screen splash image loaded from the app's assets, then closes itself after two
 * seconds. onCreate hides the status bar, installs one stretched ImageView and calls showSplash.
 * showSplash asks calSuffix for an orientation and aspect-ratio suffix, tries the matching asset
 * and falls back to the unsuffixed one, finishing at once if neither exists. The main-thread
 * handler holds the timed close, and finish clears it.
 */
package com.teltatra.sdk.allin.platform.splash;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.notchscreentool.NotchScreenManager;

public class SplashActivity extends Activity {

    /**
     * Main-looper handler that holds the delayed finish; finish removes everything posted to it.
     */
    private Handler mHandler;

    private ImageView mContentView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Android 11 and later the insets controller hides the status bar, and a failure there
        // is ignored, leaving the bar shown; older versions use the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
            }catch (Throwable e){}
        }else{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mContentView = new ImageView(this);
        ViewGroup.LayoutParams vl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContentView.setLayoutParams(vl);
        mContentView.setBackgroundColor(Color.TRANSPARENT);
        // FIT_XY stretches the image over the whole view without keeping its aspect ratio, so
        // calSuffix picks an asset matched to the screen's shape.
        mContentView.setScaleType(ImageView.ScaleType.FIT_XY);
        setContentView(mContentView);
        overridePendingTransition(0, 0);

        //兼容刘海屏
        NotchScreenManager.getInstance().setDisplayInNotch(this);

        //主线程handler
        mHandler = new Handler(getMainLooper());

        showSplash(mContentView);
    }

    /**
     * Tries the suffixed name first, e.g. "allin_splash_image_p_1920", then "allin_splash_image";
     * when calSuffix returns an empty suffix both lookups use the same name.
     */
    private void showSplash(ImageView imageView) {
        Drawable drawable = getDrawable("allin" + "_splash_image" + calSuffix());
        if (drawable == null) {
            drawable = getDrawable("allin_splash_image");
        }

        if(drawable == null){
            finish();
        }else {
            imageView.setImageDrawable(drawable);
            // Closes the splash after 2000 ms on the main thread.
            mHandler.postDelayed(this::finish, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the asset under exactly this name, with no extension added, and decodes it; a missing
     * or undecodable file yields null because every exception is swallowed.
     */
    private Drawable getDrawable(String id) {
        Drawable drawable  = null;
        try (InputStream is = getAssets().open(id)) {
            drawable  = Drawable.createFromResourceStream(getResources(), null, is, id);
        } catch (Exception e) {}
        return drawable;
    }

    /**
     * k is height over width in portrait and width over height otherwise, and picks the numeric
     * part. Example: 1080x2340 in portrait gives k ≈ 2.1667, which falls in [2.16, 2.22), so the
     * result is "_p_2340".
     */
    private String calSuffix() {
        String suffix = "";
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getDisplay().getRealMetrics(metrics);
            } else {
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            }
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            int orientation = getResources().getConfiguration().orientation;
            float k = 1F;//竖屏 k = 以高计算/以宽计算（1.7778、2.1667）
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                suffix += ("_p_");
                k = (float) heightPixels / widthPixels;
            } else {
                suffix += ("_l_");
                k = (float) widthPixels / heightPixels;
            }
            // Ranges are half-open and checked in order; k below 1.7 reaches the last branch and
            // gets the same "1920" as the first.
            if((k  >= 1.7F) && (k < 2.0F)){
                suffix += ("1920");
            }else if((k >= 2.0F) && (k < 2.07)){
                suffix += ("2160");
            }else if((k >= 2.07) && (k < 2.11)){
                suffix += ("2244");
            }else if((k >= 2.11) && (k < 2.13)){
                suffix += ("2280");
            }else if((k >= 2.13) && (k < 2.16)){
                suffix += ("2310");
            }else if((k >= 2.16) && (k < 2.22)){
                suffix += ("2340");
            }else if((k >= 2.22)){
                suffix += ("2400");
            }else {
                suffix += ("1920");
            }
        } catch (Throwable t) {
            // Any failure drops the whole suffix, so showSplash only tries the plain asset name.
            suffix = "";
        }
        return suffix;
    }

    @Override
    public void finish() {
        super.finish();
        //取消系统默认的退出动画效果
        overridePendingTransition(0, 0);
        // Cancels the pending delayed finish so it cannot run again; the null check covers finish
        // being called before onCreate creates the handler.
        if (mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Returns true for the back key's release, consuming it so the back press does not close
        // the splash; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the image with the suffix for the new orientation; each call also posts another
        // 2000 ms finish.
        if (mContentView != null) {
            showSplash(mContentView);
        }
    }

}
