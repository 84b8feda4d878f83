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
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpConfigBean;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpInitConfig;
import com.teltatra.sdk.allin.plugin.quickjump.internal.QuickJumpListener;
import com.teltatra.sdk.allin.plugin.quickjump.model.PhotosModel;
import com.teltatra.sdk.allin.plugin.quickjump.model.QuickJumpModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the config entry of an entry key and shows it the way its function_type says: the photo
 * pop-up sequence (one PhotosFunction for all calls, so a sequence can be resumed), a new carousel
 * per call, or the app-market prompt. Results go to the listener: code 1 when something is shown,
 * else an error code with {key}.
 */
public class QuickJumpPresenter {
    private static final String TAG = "quick_jump";

    /**
     * No config is loaded yet (it loads at the role update with update_timing 0), or it has no
     * entry for the key.
     */
    static final int CODE_NO_CONFIG = 20101;
    /**
     * The entry has nothing to show now: every image is hidden for today/this week or has reached
     * its daily count.
     */
    static final int CODE_NOTHING_TO_SHOW = 20103;
    /**
     * The entry's function_type is not one this SDK knows.
     */
    static final int CODE_UNKNOWN_FUNCTION = 20104;
    /**
     * There is no game activity to show the view over.
     */
    static final int CODE_NO_ACTIVITY = 20105;

    private static final int DEFAULT_WIDTH_RATIO = 16;
    private static final int DEFAULT_HEIGHT_RATIO = 9;

    private PhotosFunction photosFunction;
    private final PhotosModel photosModel = new PhotosModel();

    public void init() {
        Flog.d(TAG, "quick jump presenter init");
        photosFunction = null;
    }

    /**
     * Answers 1 with {key, function_type, count} when quickJump(key) would show something now,
     * else the reason as an error code.
     */
    public void checkQuickJumpEnable(String key, QuickJumpListener listener) {
        QuickJumpConfigBean.GameJumpItemBean item = findItem(key, listener);
        if (item == null) {
            return;
        }
        List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> showable = showableList(key, item);
        if (showable.isEmpty()) {
            listener.result(CODE_NOTHING_TO_SHOW, "nothing to show for key " + key, QuickJumpDelegate.wrapperKey(key));
            return;
        }
        JSONObject data = QuickJumpDelegate.wrapperKey(key);
        try {
            data.put("function_type", item.getFunction_type());
            data.put("count", showable.size());
        } catch (JSONException e) {
            Flog.e(TAG, "checkQuickJumpEnable data: " + e.getMessage());
        }
        listener.result(1, "", data);
    }

    public void quickJump(String key, QuickJumpListener listener) {
        QuickJumpConfigBean.GameJumpItemBean item = findItem(key, listener);
        if (item == null) {
            return;
        }
        FunctionType functionType = FunctionType.valueOf(item.getFunction_type());
        if (functionType == null) {
            listener.result(CODE_UNKNOWN_FUNCTION, "unknown function_type " + item.getFunction_type(),
                    QuickJumpDelegate.wrapperKey(key));
            return;
        }
        if (showableList(key, item).isEmpty()) {
            listener.result(CODE_NOTHING_TO_SHOW, "nothing to show for key " + key, QuickJumpDelegate.wrapperKey(key));
            return;
        }
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        if (activity == null || activity.isFinishing()) {
            listener.result(CODE_NO_ACTIVITY, "no game activity", QuickJumpDelegate.wrapperKey(key));
            return;
        }
        applyImageRatio(QuickJumpDelegate.getInstance().getInitConfig());
        Flog.d(TAG, "quickJump " + key + " as " + functionType);
        switch (functionType) {
            case PHOTOS_JUMP:
                if (photosFunction == null) {
                    photosFunction = new PhotosFunction();
                }
                photosFunction.setUpData(key, jumpList(item), listener);
                break;
            case CAROUSEL_JUMP:
                // A new carousel each time: a closed banner empties the list it was given.
                new CarouselFunction(key, jumpList(item), listener).invoke();
                break;
            case APP_MARKET_JUMP:
                showAppMarket(activity, key, item.getJump_detail(), listener);
                break;
            default:
                break;
        }
        listener.result(1, "", QuickJumpDelegate.wrapperKey(key));
    }

    private void showAppMarket(Activity activity, String key,
                               QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean, QuickJumpListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        bundle.putParcelable("bean", bean);
        KwaiFrameViewManager.getInstance().add(activity, new AppMarketFunction(bundle, listener));

        Map<String, Object> params = new HashMap<>();
        params.put("jumpkey", key);
        params.put("function_type", FunctionType.APP_MARKET_JUMP.getType());
        params.put("jump_img_name", bean.getJump_rule_name());
        params.put("jump_type", bean.getJump_type());
        params.put("jump_inapp", 0);
        JumpReport.report("allin_sdk_kwaijump_dialog_show", params);
    }

    /**
     * The entry of key, or null after telling the listener why there is none.
     */
    private QuickJumpConfigBean.GameJumpItemBean findItem(String key, QuickJumpListener listener) {
        QuickJumpModel model = QuickJumpDelegate.getInstance().getModel();
        if (model == null || !model.isLoaded()) {
            listener.result(CODE_NO_CONFIG, "quick jump config is not loaded", QuickJumpDelegate.wrapperKey(key));
            return null;
        }
        QuickJumpConfigBean.GameJumpItemBean item = model.findItem(key);
        if (item == null) {
            listener.result(CODE_NO_CONFIG, "no quick jump config for key " + key, QuickJumpDelegate.wrapperKey(key));
        }
        return item;
    }

    /**
     * The images of an entry: jump_rules when there are any, else its single jump_detail.
     */
    private List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> jumpList(QuickJumpConfigBean.GameJumpItemBean item) {
        List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> list = new ArrayList<>(item.getJump_rules());
        if (list.isEmpty()) {
            list.add(item.getJump_detail());
        }
        return list;
    }

    /**
     * The images the player has not hidden and that are under their daily count; counts nothing.
     */
    private List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> showableList(String key,
                                                                                   QuickJumpConfigBean.GameJumpItemBean item) {
        List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> all =
                item.getFunction_type() == FunctionType.APP_MARKET_JUMP.getType()
                        ? Collections.singletonList(item.getJump_detail()) : jumpList(item);
        List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> showable = new ArrayList<>();
        for (QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean : all) {
            String cacheKey = photosModel.buildUpCacheKey(key, bean);
            if ((bean.isTodayPopShow() && photosModel.getTodayPhotoShowStatus(cacheKey))
                    || (bean.isWeekPopShow() && photosModel.getWeekPhotoShowStatus(cacheKey))) {
                continue;
            }
            // Same rule as the functions' own filter.
            if (bean.isExposureLimit() && photosModel.getExposureCount(cacheKey) >= bean.getJump_count()) {
                continue;
            }
            showable.add(bean);
        }
        return showable;
    }

    /**
     * Turns the configured image ratio "W_H" (for example "16_9") into the width and height ratios
     * the views read; anything unreadable gives 16:9.
     */
    private void applyImageRatio(QuickJumpInitConfig initConfig) {
        if (initConfig == null) {
            return;
        }
        int widthRatio = DEFAULT_WIDTH_RATIO;
        int heightRatio = DEFAULT_HEIGHT_RATIO;
        String imageRatio = initConfig.getImageRatio();
        if (!TextUtils.isEmpty(imageRatio)) {
            String[] parts = imageRatio.trim().split("[_:xX*]");
            if (parts.length == 2) {
                try {
                    int w = Integer.parseInt(parts[0].trim());
                    int h = Integer.parseInt(parts[1].trim());
                    if (w > 0 && h > 0) {
                        widthRatio = w;
                        heightRatio = h;
                    }
                } catch (NumberFormatException e) {
                    Flog.e(TAG, "bad imageRatio " + imageRatio);
                }
            }
        }
        initConfig.setWidthRatio(widthRatio);
        initConfig.setHeightRatio(heightRatio);
    }
}
