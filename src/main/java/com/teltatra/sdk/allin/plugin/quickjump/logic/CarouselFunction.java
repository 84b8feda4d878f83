/*
 * Shows several jump images together in one banner. The constructor filters the given list against
 * the "hide today" and "hide this week" records and the exposure counts kept by PhotosModel. It
 * counts one exposure for each item that passes. It then hands the key and the filtered list to a
 * BannerView through a Bundle. invoke adds the banner to the main activity, unless nothing passed.
 * As the banner's listener, this class sends a clicked item to its one JumpTypeDispatcher, closes
 * the banner on cancel and stores the hide choice from the checkbox. Dispatcher failures go to the
 * QuickJumpListener.
 */
package com.teltatra.sdk.allin.plugin.quickjump.logic;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.plugin.quickjump.JumpReport;
import com.teltatra.sdk.allin.plugin.quickjump.QuickJumpDelegate;
import com.teltatra.sdk.allin.plugin.quickjump.data.FunctionType;
import com.teltatra.sdk.allin.plugin.quickjump.data.JumpType;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpConfigBean;
import com.teltatra.sdk.allin.plugin.quickjump.internal.GlideUtils;
import com.teltatra.sdk.allin.plugin.quickjump.internal.InternalCallback;
import com.teltatra.sdk.allin.plugin.quickjump.internal.QuickJumpListener;
import com.teltatra.sdk.allin.plugin.quickjump.internal.view.BannerView;
import com.teltatra.sdk.allin.plugin.quickjump.model.PhotosModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 轮播图
 */
public class CarouselFunction implements OnJumpImageListener, InternalCallback<Void> {

    /**
     * 函数类型
     */
    private final int functionType = FunctionType.CAROUSEL_JUMP.getType();

    /**
     * 跳转key
     */
    private final String key;

    /**
     * 跳转模型
     */
    private final PhotosModel model;

    /**
     * 跳转派发器
     */
    private final JumpTypeDispatcher dispatcher;

    /**
     * 数据
     */
    private final ArrayList<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> list;

    /**
     * 回调
     */
    private final QuickJumpListener listener;

    /**
     * 轮播图控件
     */
    private final BannerView bannerView;

    public CarouselFunction(String key, List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> list,
                            QuickJumpListener listener) {
        this.key = key;
        // The dispatcher reports back to this object, but only onFailure acts on it.
        dispatcher = new JumpTypeDispatcher(key, functionType, this);
        model = new PhotosModel();
        this.listener = listener;
        // Must run after model and key are set, since filterList uses both. Exposure counts are
        // raised here, when the object is built, before invoke decides whether to show anything.
        this.list = filterList(list);

        Bundle bundle = new Bundle();
        bundle.putString("jump_key", key);
        // The banner gets the filtered list, so the index it passes back matches this.list, which
        // the click and checkbox callbacks index.
        bundle.putParcelableArrayList("jump_banner_list", this.list);
        bannerView = new BannerView(bundle, this);
    }

    public void invoke() {
        // With nothing left after filtering, no banner is added and no show or close event is
        // reported.
        if (list.isEmpty()) {
            Flog.d("quick_jump", "数据为空 不展示轮播拍脸图 流程结束");
            return;
        }
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        KwaiFrameViewManager.getInstance().add(activity, bannerView);
    }

    /**
     * An item is dropped if it was already hidden for today or this week. It is also dropped if
     * its exposure count has reached jump_count. With jump_count 3, counts 0 through 2 pass and are
     * raised, so the item shows up to three times. A null list throws.
     */
    private ArrayList<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> filterList(List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> list) {
        ArrayList<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> temp = new ArrayList<>();
        for (QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean : list) {
            String cacheKey = model.buildUpCacheKey(key, bean);
            if ((bean.isTodayPopShow() && model.getTodayPhotoShowStatus(cacheKey))
                || (bean.isWeekPopShow() && model.getWeekPhotoShowStatus(cacheKey))) {
                continue;
            }

            if (bean.isExposureLimit()) {
                int count = model.getExposureCount(cacheKey);
                // A jump_count of 0 hides the item on every call, since any count is at least 0.
                if (count >= bean.getJump_count()) {
                    // 超过最大次数不展示
                    continue;
                } else {
                    // 存储起曝光次数
                    model.increaseExposureCount(cacheKey);
                }
            }
            temp.add(bean);
        }
        return temp;
    }


    @Override
    public void onPhotoClick(int index) {
        // The index refers to the filtered list, not the list passed to the constructor.
        QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean = list.get(index);
        // Only an in-app jump with a non-empty link closes the banner and reports close_type 2.
        // Other jump types leave the banner open while the dispatcher runs.
        if (bean.getJump_type() == JumpType.IN_APP_JUMP.getJumpType()) {
            if (!TextUtils.isEmpty(bean.getJump_link())) {
                reportCloseEvent(2);
                bannerView.finish();
            }
        }
        dispatcher.setJumpDetailBean(bean);
        // Set on every click, because a banner item never has a following image.
        dispatcher.setHasNext(false);
        dispatcher.dispatch();
    }

    @Override
    public void onPhotoCancel(int index) {
        bannerView.finish();
        // The banner is finished before the image cache is cleared and close_type 1 is reported.
        GlideUtils.clearMemory();
        reportCloseEvent(1);
    }

    @Override
    public void onNoMoreShowTodaySelected(int position, boolean status) {
        QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean = list.get(position);
        String cacheKey = model.buildUpCacheKey(key, bean);
        // Today takes precedence. An item with both flags stores only the today status, and an
        // item with neither stores nothing.
        if (bean.isTodayPopShow()){
            model.setTodayPhotoShowStatus(cacheKey, status);
        } else if (bean.isWeekPopShow()) {
            model.setWeekPhotoShowStatus(cacheKey, status);
        }
    }


    @Override
    public void onImageLoadFailure(String url) {

    }


    @Override
    public void onSuccess(Void data) {
    }

    @Override
    public void onFailure(int code, String message) {
        // Failures go to the API listener with the wrapped key. The carousel sends no callback
        // report of its own.
        listener.result(code, message, QuickJumpDelegate.wrapperKey(key));
    }

    /**
     * closeType is 1 for a cancel and 2 for a click that leaves the app view.
     */
    private void reportCloseEvent(int closeType) {
        Map<String, Object> params = new HashMap<>();
        params.put("jumpkey", key);
        params.put("function_type", functionType);
        params.put("close_type", closeType);
        JumpReport.report("allin_sdk_kwaijump_dialog_close", params);
    }
}
