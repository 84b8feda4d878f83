/*
 * Shows the quick-jump image banner as a full view: a ViewPager fed by BannerPagerAdapter,
 * previous, next and close buttons, and an IndicatorView of dots. The item list and jump key come
 * from the Bundle. initView wires the views and listeners, sizes the pager from the init config
 * and the screen metrics, then loads the data. Paging forward wraps around through the adapter's
 * extra last page: when the pager settles there, it jumps back to page 0 without animation. Page
 * show and slide events are reported with the jump key, and both close and back report a cancel
 * with -1.
 */
package com.teltatra.sdk.allin.plugin.quickjump.internal.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.plugin.quickjump.JumpReport;
import com.teltatra.sdk.allin.plugin.quickjump.QuickJumpDelegate;
import com.teltatra.sdk.allin.plugin.quickjump.data.FunctionType;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpConfigBean;
import com.teltatra.sdk.allin.plugin.quickjump.logic.OnJumpImageListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerView extends KwaiFrameView implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Kept so that onDetached can unregister it from the shared lifecycle manager.
     */
    private ActivityLifeCycleListenerImpl lifeCycleListener;

    private View btnPrevious, btnNext, btnClose;
    private ViewPager vpBanner;
    private IndicatorView viewIndicator;

    // Page 0 is reported in initData, so it is where the banner starts.
    private int lastPosition = 0;
    private List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> list;
    private final String key;

    private OnJumpImageListener onJumpImageListener;
    private BannerPagerAdapter pagerAdapter;

    public BannerView(Bundle arguments, OnJumpImageListener onJumpImageListener) {
        super(arguments);

        // Sent as jumpkey in every show and slide report.
        this.key = arguments.getString("jump_key");
        this.onJumpImageListener = onJumpImageListener;
        this.pagerAdapter = new BannerPagerAdapter(onJumpImageListener);
        // Passed to initData, which calls size() on it.
        this.list = arguments.getParcelableArrayList("jump_banner_list");
    }

    @Override
    protected int backgroundColor() {
        return Color.WHITE;
    }

    @Override
    protected String groupId() {
        return "quick_jump";
    }

    @Override
    protected String viewId() {
        return "banner_view";
    }

    @Override
    protected void initView() {
        btnPrevious = getRootView().findViewById(ResUtil.getId(getActivity(), "btn_previous"));
        btnNext = getRootView().findViewById(ResUtil.getId(getActivity(), "btn_next"));
        btnClose = getRootView().findViewById(ResUtil.getId(getActivity(), "btn_close"));

        vpBanner = getRootView().findViewById(ResUtil.getId(getActivity(), "vp_banner"));
        viewIndicator = getRootView().findViewById(ResUtil.getId(getActivity(), "view_indicator"));

        btnPrevious.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        vpBanner.setAdapter(pagerAdapter);
        vpBanner.addOnPageChangeListener(this);
        // Sizing must come after vpBanner is found, since it edits that view's layout params.
        resetViewPagerSize();

        // After a configuration change the screen metrics differ, so the size is recomputed and
        // all pages are rebuilt.
        lifeCycleListener = new ActivityLifeCycleListenerImpl() {
            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
                resetViewPagerSize();
                pagerAdapter.notifyDataSetChanged();
            }
        };
        // The shared manager holds this listener until onDetached removes it.
        ActivityLifeCycleManager.ins().addActivityLifeCycleListener(lifeCycleListener);

        initData(list);
    }

    @Override
    protected View onCreateRootView() {
        View decorView = getActivity().getWindow().getDecorView();
        // The decor view serves as the inflate parent only so that layout params are generated.
        // attachToRoot is false, so nothing is added here.
        ViewGroup root = decorView instanceof ViewGroup ? (ViewGroup) decorView : (ViewGroup) (getActivity()).findViewById(android.R.id.content);
        return LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(getActivity(), "allin_teltatra_quick_jump_banner"), root, false);
    }

    @Override
    protected void onBackPressed() {
        // Back behaves the same as the close button.
        onJumpImageListener.onPhotoCancel(-1);
    }

    @Override
    protected void onDetached() {
        if (lifeCycleListener != null) {
            ActivityLifeCycleManager.ins().removeActivityLifeCycleListener(lifeCycleListener);
        }
        super.onDetached();
    }

    @Override
    protected FrameLayout.LayoutParams getLayoutParams() {
        // Returns the params generated by the inflate in onCreateRootView, cast to
        // FrameLayout.LayoutParams.
        return (FrameLayout.LayoutParams) getRootView().getLayoutParams();
    }

    @Override
    public void finish() {
        // The adapter is cleared before the base finish runs.
        pagerAdapter.clearCache();
        super.finish();
    }

    /**
     * The width is a percentage of the screen width, and the height follows the configured ratio,
     * capped by the screen height. Example: widthScale 80 gives 0.80, so a 1080 px wide screen
     * with a 16:9 ratio gets 864 by 486.
     */
    private void resetViewPagerSize() {
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;

        double widthScale = QuickJumpDelegate.getInstance().getInitConfig().getWidthScale();
        int widthRatio = QuickJumpDelegate.getInstance().getInitConfig().getWidthRatio();
        int heightRatio = QuickJumpDelegate.getInstance().getInitConfig().getHeightRatio();

        // Scale 2 with HALF_UP keeps two decimal places, so 80 becomes 0.80 and 66.666 becomes
        // 0.67.
        BigDecimal bigDecimal = BigDecimal.valueOf(widthScale).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
        double widthPercent = bigDecimal.doubleValue();
        Flog.d("quick_jump", "reset photo-banner widthPercent=" + widthPercent + "  widthRatio:" + widthRatio + "  heightRatio:" + heightRatio);

        double realWidth = widthPixels * widthPercent;
        double realHeight = realWidth / widthRatio * heightRatio;

        // 通过 realHeight 反推 realWidth, 防止图片高度超出屏幕
        if (realHeight > heightPixels) {
            Flog.d("quick_jump", "realHeight 超过 heightPixels 根据heightPixels 反推 width 防止图片溢出");
            realHeight = heightPixels;
            // Example: a 2400 by 1080 screen with widthScale 90 and a 16:9 ratio gives 2160 by
            // 1215. That is over 1080, so the height becomes 1080 and the width 1080 / 9 * 16 =
            // 1920.
            realWidth = heightPixels / (double) heightRatio * widthRatio;
        }

        // 设置 ViewPager 的新尺寸
        ViewGroup.LayoutParams layoutParams = vpBanner.getLayoutParams();
        // The cast truncates fractions, so 864.9 becomes 864.
        layoutParams.width = (int) realWidth;
        layoutParams.height = (int) realHeight;
        Flog.d("quick_jump", "reset photo-banner size=" + realWidth + "x" + realHeight);
        vpBanner.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        if (view == btnClose) {
            onJumpImageListener.onPhotoCancel(-1);

        } else if (view == btnPrevious) {
            // The current page is mapped to its item index before stepping, so on the extra page
            // the step starts from item 0.
            int currentItem = vpBanner.getCurrentItem();
            int realPosition = pagerAdapter.getRealPosition(currentItem);

            int nextPosition = realPosition - 1;
            // Stepping back from item 0 stays on 0. onPageSelected also hides the button there.
            if (nextPosition < 0) {
                nextPosition = 0;
            }
            vpBanner.setCurrentItem(nextPosition, true);

        } else if (view == btnNext) {
            int currentItem = vpBanner.getCurrentItem();
            int realPosition = pagerAdapter.getRealPosition(currentItem);

            // From the last item this reaches the extra page: with three items, 2 becomes 3. Once
            // the scroll settles, onPageScrollStateChanged moves the pager to page 0.
            int nextPosition = realPosition + 1;
            if (nextPosition == pagerAdapter.getCount()) {
                nextPosition = pagerAdapter.getCount();
            }
            vpBanner.setCurrentItem(nextPosition, true);

        }
    }

    private void initData(List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> list) {
        // For an empty list nothing is given to the adapter and no show event is reported.
        int size = list.size();
        if (size != 0) {
            pagerAdapter.setNewData(list);
            // The indicator counts items rather than pager pages, so it has no dot for the extra
            // page.
            viewIndicator.setCount(list.size());

            // The offscreen limit is set to the item count after a 100 ms delay on the UI thread.
            // From then on, all pages stay alive.
            ThreadUtil.executeUIDelay(new Runnable() {
                @Override
                public void run() {
                    vpBanner.setOffscreenPageLimit(list.size());
                }
            }, 100L);

            // Page 0 is shown first, so it is reported here; lastPosition starts at 0 to match.
            reportPhotoShowEvent(0);
        }

        // With one item there is nothing to page through, so the next button and the indicator are
        // hidden.
        if (size > 1) {
            btnNext.setVisibility(View.VISIBLE);

        } else {
            viewIndicator.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        // The extra page maps to 0, so the previous button is hidden there too.
        int realPosition = pagerAdapter.getRealPosition(index);
        btnPrevious.setVisibility(realPosition == 0 ? View.GONE : View.VISIBLE);
        // On the extra page the index equals the indicator count, so setCurrentPosition ignores it
        // and the next check marks dot 0 instead.
        viewIndicator.setCurrentPosition(index);

        // This is also true with one item, where the only page is also the last.
        if (index == pagerAdapter.getCount() - 1) {
            viewIndicator.setCurrentPosition(0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Work is done only once a scroll has settled, not on every scroll step.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int currentItem = vpBanner.getCurrentItem();
            // Landing on the extra page jumps to page 0 without animation. currentItem keeps the
            // value read before the jump for the reports below.
            if (currentItem == pagerAdapter.getCount() - 1) {
                vpBanner.setCurrentItem(0, false);
            }

            // lastPosition holds an item index, while currentItem is a pager position. Example
            // with three items: moving from item 2 to extra page 3 reports slide 1 and shows
            // position 3, which maps to item 0. lastPosition then becomes 0.
            if (currentItem > lastPosition) {
                // 1: 向左滑动
                reportPhotoSlideEvent(1);

            } else if (currentItem < lastPosition) {
                // 0: 向右滑动
                reportPhotoSlideEvent(0);
            }

            // Settling again on the same page reports nothing.
            if (lastPosition != currentItem) {
                reportPhotoShowEvent(currentItem);
            }

            // Stored as an item index, so after the wrap it matches page 0.
            lastPosition = pagerAdapter.getRealPosition(currentItem);
        }
    }

    private void reportPhotoShowEvent(int position) {
        // The pager position is mapped to an item index before the lookup, so the extra page
        // reports item 0.
        QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean item = pagerAdapter.getItem(pagerAdapter.getRealPosition(position));

        Map<String, Object> params = new HashMap<>();
        params.put("jumpkey", key);
        params.put("function_type", FunctionType.CAROUSEL_JUMP.getType());
        params.put("jump_img_name", item.getJump_rule_name());
        params.put("jump_type", item.getJump_type());
        // jump_inapp is always 0 for this view.
        params.put("jump_inapp", 0);
        JumpReport.report("allin_sdk_kwaijump_dialog_show", params);
    }

    private void reportPhotoSlideEvent(int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("jumpkey", key);
        params.put("slide_type", type);
        // slide_type is 1 when moving to a higher page and 0 when moving to a lower one.
        JumpReport.report("allin_sdk_kwaijump_dialog_transfer", params);
    }

}
