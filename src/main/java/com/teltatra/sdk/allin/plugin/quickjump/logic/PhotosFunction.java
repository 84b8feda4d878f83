/*
 * Shows jump images one at a time in a single reused JumpImageView, stepping through a list with
 * an index. setUpData either resumes the current list or resets the key, list, index, listener and
 * dispatcher, then calls invoke. invoke advances the index and skips items hidden for today or the
 * week or over their exposure limit. For the first item that passes, it reports the show, adds the
 * view to the main activity and loads the image. The next image follows a cancel, a failed image
 * load, a dispatcher failure with code 20102, a return to the foreground after an out-of-app jump,
 * or an activity result with request code 20100 after an H5 jump. The fields hold this shared
 * state across those callbacks.
 */
package com.teltatra.sdk.allin.plugin.quickjump.logic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.AppForegroundStatusManager;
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
import com.teltatra.sdk.allin.plugin.quickjump.internal.view.JumpImageView;
import com.teltatra.sdk.allin.plugin.quickjump.model.PhotosModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 拍脸图逻辑控制
 */
public class PhotosFunction implements OnJumpImageListener, InternalCallback<Void> {

    /**
     * 跳转对象
     */
    private JumpTypeDispatcher dispatcher;

    /**
     * 前后台状态监听
     */
    private AppForegroundStatusManager.AppForegroundChangeListener foregroundChangeListener;

    /**
     * 生命周期监听
     */
    private final ActivityLifeCycleListenerImpl activityLifeCycleListener = new ActivityLifeCycleListenerImpl() {
        // Registered only when an H5 item is clicked. On request code 20100 it shows the next
        // image and removes itself, so later activity results do not advance the list.
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
            if (requestCode == 20100) {
                invoke();
                ActivityLifeCycleManager.ins().removeActivityLifeCycleListener(this);
            }
        }
    };

    /**
     * 函数类型
     */
    private final int functionType = FunctionType.PHOTOS_JUMP.getType();

    /**
     * 跳转key
     */
    private String key = "";

    /**
     * 当前位置
     */
    private int index = -1;

    /**
     * 跳转数据
     */
    private List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> list;

    /**
     * 回调
     */
    private QuickJumpListener listener;

    /**
     * 拍脸图控件
     */
    private final JumpImageView mJumpImageView;

    /**
     * 拍脸图模型
     */
    private final PhotosModel model;

    /**
     * One view and one model serve every list this object is given. The list starts empty, so an
     * invoke before setUpData just ends.
     */
    public PhotosFunction() {
        this.list = new ArrayList<>();

        this.mJumpImageView = new JumpImageView(new Bundle());
        this.mJumpImageView.setOnJumpImageListener(this);
        model = new PhotosModel();
    }


    public void setUpData(String key, List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> list,
                          QuickJumpListener listener) {
        // With the same key and images still left, the old list, position and listener are kept,
        // and the new ones are ignored.
        if (this.key.equals(key) && this.index < (this.list.size() - 1)) {
            Flog.d(
                    "quick_jump",
                    "拍脸图，两次执行的key一致 并且还有图片没有展示完毕，不设置新数据"
            );
            invoke();
            return;
        }
        Flog.d("quick_jump", "拍脸图设置新数据");
        // A fresh dispatcher is made for each new key and list, and the old one is dropped.
        dispatcher = new JumpTypeDispatcher(key, functionType, this);
        this.index = -1;
        this.key = key;
        this.list = list;
        this.listener = listener;
        invoke();
    }

    private void invoke() {
        // The index is advanced before the bounds check, so each call past the end leaves it one
        // further beyond the list size.
        index += 1;
        if (index >= list.size()) {
            Flog.d("quick_jump", "拍脸图 图片已经展示完毕");
            // Releases cached images once the list is used up. Nothing else is reported.
            GlideUtils.clearMemory();
            return;
        }

        QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean = list.get(index);
        // When an item is shown this is false, since a true today or week status skips the item
        // before it gets that far.
        boolean todayShowStatus = false;
        String cacheKey = model.buildUpCacheKey(key, bean);
        if (bean.isTodayPopShow()) {
            todayShowStatus = model.getTodayPhotoShowStatus(cacheKey);
            if (todayShowStatus) {
                // Skipping calls invoke again, so a run of hidden items is passed over by
                // recursion, one frame per item.
                invoke();
                return;
            }
        }

        if (bean.isWeekPopShow()) {
            todayShowStatus = model.getWeekPhotoShowStatus(cacheKey);
            if (todayShowStatus) {
                invoke();
                return;
            }
        }

        if (bean.isExposureLimit()) {
            int count = model.getExposureCount(cacheKey);
            // The count is raised only for the item about to be shown. Example: with jump_count 2,
            // counts 0 and 1 pass and the item shows twice.
            if (count >= bean.getJump_count()) {
                // 超过最大次数不展示
                invoke();
                return;
            } else {
                // 存储起曝光次数
                model.increaseExposureCount(cacheKey);
            }
        }

        Flog.d("quick_jump", "展示拍脸图 " + bean);

        Map<String, Object> params = new HashMap<>();
        params.put("jumpkey", key);
        params.put("function_type", FunctionType.PHOTOS_JUMP.getType());
        params.put("jump_img_name", bean.getJump_rule_name());
        params.put("jump_type", bean.getJump_type());
        // Always reported as 0 from here.
        params.put("jump_inapp", 0);
        JumpReport.report("allin_sdk_kwaijump_dialog_show", params);

        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        KwaiFrameViewManager.getInstance().add(activity, mJumpImageView);
        // The index is passed to the view so that its click, cancel and checkbox callbacks report
        // the position in this.list.
        mJumpImageView.loadImage(index, bean.getImage_link());
        mJumpImageView.resetCheckLayoutStatus(bean.isHiddenPopShow(), todayShowStatus, bean.getPop_show());

    }

    @Override
    public void onPhotoClick(int index) {
        QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean = list.get(index);
        // Any jump other than NO_JUMP closes the view and reports close_type 2. A NO_JUMP item
        // stays open but is still dispatched.
        if (bean.getJump_type() != JumpType.NO_JUMP.getJumpType()) {
            reportCloseEvent(2);
            mJumpImageView.finish();
        }

        if (bean.getJump_type() == JumpType.OUT_APP_JUMP.getJumpType()) {
            // The foreground listener is made once and reused. It is registered on each out-of-app
            // click and removes itself on the first return to the foreground, before invoke shows
            // the next image.
            if (foregroundChangeListener == null) {
                foregroundChangeListener = new AppForegroundStatusManager.AppForegroundChangeListener() {
                    @Override
                    public void onForegroundChanged(boolean isInForeground, int appUjType, long foregroundDurationInMills,
                                                    Activity activity) {
                        Flog.d("quick_jump", "拍脸图 外部应用跳转 前后台切换：" + isInForeground);
                        if (isInForeground) {
                            AppForegroundStatusManager.getInstance().unregisterForegroundChangeListener(foregroundChangeListener);
                            invoke();
                        }
                    }
                };
            }
            AppForegroundStatusManager.getInstance().registerForegroundChangeListener(foregroundChangeListener);
        }

        // H5跳转返回后通过 onActivityResult 继续展示下一张
        if (bean.getJump_type() == JumpType.H5_JUMP.getJumpType()) {
            ActivityLifeCycleManager.ins().addActivityLifeCycleListener(activityLifeCycleListener);
        }
        dispatcher.setJumpDetailBean(bean);
        // Example: with 3 images, a click on index 2 sets hasNext false, and a click on index 0 or
        // 1 sets it true.
        dispatcher.setHasNext(index < list.size() - 1);
        dispatcher.dispatch();
    }

    @Override
    public void onPhotoCancel(int index) {
        mJumpImageView.finish();
        reportCloseEvent(1);
        // Cancel moves straight on to the next image that passes the filters.
        invoke();
    }

    @Override
    public void onNoMoreShowTodaySelected(int position, boolean status) {
        QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean = list.get(position);
        String cacheKey = model.buildUpCacheKey(key, bean);
        // Same rule as the carousel: today wins, then the week, and an item with neither flag
        // stores nothing.
        if (bean.isTodayPopShow()){
            model.setTodayPhotoShowStatus(cacheKey, status);
        } else if (bean.isWeekPopShow()) {
            model.setWeekPhotoShowStatus(cacheKey, status);
        }
    }

    @Override
    public void onImageLoadFailure(String url) {
        // The view was already added for this item, and a failed load moves on to the next item.
        invoke();
    }

    @Override
    public void onSuccess(Void data) {

    }

    @Override
    public void onFailure(int code, String message) {
        // Every failure reaches the API listener. Only 20102 also continues the sequence; other
        // codes stop it at the current index.
        listener.result(code, message, QuickJumpDelegate.wrapperKey(key));
        if (code == 20102) {
            invoke();
        }
    }


    private void reportCloseEvent(int closeType) {
        Map<String, Object> params = new HashMap<>();
        params.put("jumpkey", key);
        params.put("function_type", functionType);
        params.put("close_type", closeType);
        // repeat_check is 1 when the view's checkbox status is set, otherwise 2.
        params.put("repeat_check", mJumpImageView.getTodayPhotoShowStatus() ? 1 : 2);
        JumpReport.report("allin_sdk_kwaijump_dialog_close", params);
    }
}
