/*
 * Shows a sized image popup whose picture is fetched with Glide and whose close, image and
 * "checkable" text controls report back to an OnJumpImageListener by popup index. initView binds
 * the inflated views, wires the clicks and sizes the root layout from the init config; it also
 * registers a configuration listener that re-sizes on rotation until onDetached removes it.
 * Callers must set the listener with setOnJumpImageListener before any click, back press or load
 * result arrives, because those paths call it without a null check. loadImage records the index
 * and loads the URL, showing a loading indicator only when the image is not already cached.
 */
package com.teltatra.sdk.allin.plugin.quickjump.internal.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.plugin.quickjump.QuickJumpDelegate;
import com.teltatra.sdk.allin.plugin.quickjump.internal.GlideUtils;
import com.teltatra.sdk.allin.plugin.quickjump.logic.OnJumpImageListener;
import com.teltatra.sdk.allin.plugin.quickjump.widget.CheckableTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Popup view hosted by the base frame view, which calls onCreateRootView and initView and later
 * onDetached.
 */
public class JumpImageView extends KwaiFrameView implements View.OnClickListener {
    private final static String TAG = "JumpImageView";
    private FrameLayout rootLayout;
    private CheckableTextView checkLayout;
    private ImageView imageIV;
    private ImageView closeIV;
    /**
     * Popup position passed back in every listener callback; set by loadImage.
     */
    private int index;
    /**
     * Kept so the same instance can be unregistered from the lifecycle manager in onDetached.
     */
    private ActivityLifeCycleListenerImpl activityLifeCycleListener;
    private OnJumpImageListener onJumpImageListener;

    public JumpImageView(Bundle arguments) {
        super(arguments);
    }

    @Override
    protected View onCreateRootView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent, so the root gets its real width and height later from
        // resetDialogSize.
        return layoutInflater.inflate(ResUtil.getLayout(getActivity(), "allin_teltatra_quick_jump_dialog"), null);
    }

    @Override
    protected void onBackPressed() {
        // 处理返回事件，取消当前图片弹窗
        onJumpImageListener.onPhotoCancel(index);
    }

    @Override
    protected void initView() {
        // Ids are resolved by name at runtime through ResUtil, so the layout resource must contain
        // views with these names.
        rootLayout = (FrameLayout) getRootView().findViewById(ResUtil.getId(getActivity(), "root_layout"));
        checkLayout = (CheckableTextView) getRootView().findViewById(ResUtil.getId(getActivity(), "checkable_text_view"));
        imageIV = (ImageView) getRootView().findViewById(ResUtil.getId(getActivity(), "iv_image"));
        closeIV = (ImageView) getRootView().findViewById(ResUtil.getId(getActivity(), "iv_close"));
        // The root is a click target only to consume taps; onClick does nothing for views other
        // than the close and image buttons.
        getRootView().setOnClickListener(this);
        imageIV.setOnClickListener(this);
        checkLayout.setOnCheckableListener(new CheckableTextView.OnCheckableListener() {
            @Override
            public void onClick(CheckableTextView imageView, boolean isChecked) {
                onJumpImageListener.onNoMoreShowTodaySelected(index, isChecked);
            }
        });
        closeIV.setOnClickListener(this);
        // Sized once here, then again on each configuration change through the listener registered
        // below.
        resetDialogSize();
        activityLifeCycleListener = new ActivityLifeCycleListenerImpl() {
            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
                resetDialogSize();
            }
        };
        // Paired with removeLifecycleListener in onDetached; without that removal the manager
        // would keep resizing a detached view.
        ActivityLifeCycleManager.ins().addActivityLifeCycleListener(activityLifeCycleListener);
    }

    @Override
    public void onClick(View v) {
        if (v == closeIV) {
            // 处理关闭事件，取消当前图片弹窗
            onJumpImageListener.onPhotoCancel(index);
        } else if (v == imageIV) {
            // 处理点击事件
            onJumpImageListener.onPhotoClick(index);
        }
    }

    private void resetDialogSize() {
        int rWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        int rHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        // 宽度比例 widthPercent 表示宽度占设备宽度的百分比
        // 宽高比例 widthRatio 横向 heightRatio 纵向
        // 高度超出屏幕时根据屏幕高度和宽高比例反推宽度

        double widthPercent = QuickJumpDelegate.getInstance().getInitConfig().getWidthScale();
        int widthRatio = QuickJumpDelegate.getInstance().getInitConfig().getWidthRatio();
        int heightRatio = QuickJumpDelegate.getInstance().getInitConfig().getHeightRatio();

        // The config gives a percentage, turned here into a fraction rounded half-up to two
        // places, e.g. 80 becomes 0.80 and 66.666 becomes 0.67.
        BigDecimal decimal = BigDecimal.valueOf(widthPercent).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        widthPercent = decimal.doubleValue();

        Flog.d(TAG, "reset photo-dialog widthPercent=" + widthPercent + "  widthRatio:" + widthRatio + "  heightRatio:" + heightRatio);
        // Example: screen 1080x1920, fraction 0.80, ratio 3:4 gives width 864 and height 864/3*4 =
        // 1152, which fits the screen.
        double realWidth = (widthPercent * rWidth);
        double realHeight = (realWidth / widthRatio * heightRatio);
        // Example in landscape 1920x1080: width 1536 gives height 2048, above 1080, so height is
        // clamped to 1080 and width becomes 1080/4*3 = 810, keeping the 3:4 shape.
        if (realHeight > rHeight) {
            Flog.d("quick_jump", "realHeight 超过 heightPixels 根据heightPixels 反推 width 防止图片溢出");
            realHeight = rHeight;
            realWidth = (realHeight / heightRatio * widthRatio);
        }

        ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
        // Fractions are dropped by the int cast, so the size can be up to one pixel under the
        // computed value.
        layoutParams.width = (int) realWidth;
        layoutParams.height = (int) realHeight;
        Flog.d(TAG, "reset photo-dialog size=" + realWidth + "x" + realHeight);
        rootLayout.setLayoutParams(layoutParams);
    }

    public void resetCheckLayoutStatus(final boolean isVisibility, final boolean check, final int popShowType) {
        // Posted to the UI thread so callers may invoke this from any thread.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                checkLayout.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
                checkLayout.setChecked(check);
                checkLayout.setTextByDateType(popShowType);
            }
        });
    }

    public void loadImage(final int index, final String url) {
        // The index assignment below runs right after posting, so it can be set before this block
        // executes.
        ThreadUtil.executeUI(() -> {
            Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
            boolean cacheStatus = GlideUtils.isImageCached(activity, url);
            // Checked up front so the loading indicator appears only for a network fetch and is
            // dismissed only in that same case.
            if (!cacheStatus) {
                showLoading(false);
            }
            // Memory cache is skipped but every disk cache layer is kept, and RGB_565 decoding
            // halves the memory per pixel compared with ARGB_8888.
            Glide.with(activity).load(url).centerCrop().skipMemoryCache(true).format(DecodeFormat.PREFER_RGB_565).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                            boolean isFirstResource) {
                    if (e != null) {
                        Flog.d(TAG, "load image failed, e:" + e.getMessage());
                    }
                    if (!cacheStatus) {
                        dismissLoading();
                    }
                    // On failure the popup is closed first, then the listener is told which URL
                    // failed.
                    finish();
                    onJumpImageListener.onImageLoadFailure(url);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                               DataSource dataSource, boolean isFirstResource) {
                    Flog.d(TAG, "load image resource ready");
                    if (!cacheStatus) {
                        dismissLoading();
                    }
                    // Returning false lets Glide continue its normal handling and place the
                    // drawable into imageIV.
                    return false;
                }
            }).into(imageIV);
        });
        this.index = index;
    }

    public void setOnJumpImageListener(OnJumpImageListener onJumpImageListener) {
        this.onJumpImageListener = onJumpImageListener;
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // Unregistering here stops configuration callbacks from touching views of a detached
        // popup.
        removeLifecycleListener();
    }

    private void removeLifecycleListener() {
        try {
            if (activityLifeCycleListener != null) {
                ActivityLifeCycleManager.ins().removeActivityLifeCycleListener(activityLifeCycleListener);
                // Cleared so a second call finds null and does nothing.
                activityLifeCycleListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getTodayPhotoShowStatus() {
        // Reports the current checked state of the checkable text, the same value last sent
        // through onNoMoreShowTodaySelected.
        return checkLayout.isChecked();
    }

    @Override
    protected String groupId() {
        return "quick_jump";
    }

    @Override
    protected String viewId() {
        return "photo_view";
    }

}
