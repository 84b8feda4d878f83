/*
 * Configures the quick-jump plugin and relays its results to the wrapper callback layer under
 * "commonComp". init() builds a QuickJumpInitConfig with host, app id, channel and three
 * listeners, hands it to QuickJumpDelegate, then subscribes to the event bus so role updates can
 * reload quick-jump data. quickJump() first writes image sizing into the config the delegate
 * returns, then starts the jump and reports through callbackQuickJump. checkQuickJumpEnable
 * reports the same way under its own name. If the delegate returns no config, sizing is skipped
 * but the jump still proceeds.
 */
package com.teltatra.sdk.allin.comp.quickjump;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.common_comp.CommonCompTemplate;
import com.teltatra.sdk.allin.core.AllinSDK;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.allin.option.ConfigTask;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.eventbus.impl.KwaiEventHandler;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.plugin.quickjump.QuickJumpDelegate;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpInitConfig;
import com.teltatra.sdk.allin.plugin.quickjump.internal.OnClickAppMarketListener;
import com.teltatra.sdk.allin.plugin.quickjump.internal.OnInnerJumpListener;
import com.teltatra.sdk.allin.plugin.quickjump.internal.QuickJumpListener;

import java.util.Map;

import org.json.JSONObject;

public class QuickJump extends CommonCompTemplate {
    private static final String TAG = QuickJump.class.getSimpleName();
    /**
     * Image ratio used when the caller passes none or an empty one.
     */
    private static final String DEFAULT_IMAGE_RATIO = "16_9";
    /**
     * Width scale used when the caller's widthScale is absent, not a usable integer, or outside 20
     * to 100.
     */
    private static final double WIDTH_SCALE = 75.0;

    /**
     * The instance is created by class initialization on the first getInstance call, not when
     * QuickJump itself is loaded.
     */
    private static class Holder{
        private static final QuickJump INS = new QuickJump();
    }

    public static QuickJump getInstance(){
        return Holder.INS;
    }

    @Override
    public void init() {
        super.init();
        QuickJumpInitConfig quickJumpInitConfig = new QuickJumpInitConfig();
        quickJumpInitConfig.setHost(AllinHostConstant.getINS().getHostGame())
                .setAppId(AllinDataManager.getInstance().getAppId())
                .setChannel(AllinDataManager.getInstance().getChannel())
                .setOnClickAppMarketListener(new OnClickAppMarketListener() {
                    @Override
                    public void onClick(int action, Map<String, Object> params) {
                        Flog.d(TAG, "onClickAppMarket, action = " + action +
                                ", params = " + params);
                        // Action -1 opens the custom feedback page through the customService
                        // component; any other action is only logged.
                        if (action == -1) {
                            AllinSDK.invoke("customService",
                                    "showCustomFeedbackPage", null);
                        }
                    }
                })
                .setQuickJumpDynamicParamListener(new QuickJumpInitConfig.IQuickJumpDynamicParamListener() {
                    @Override
                    public Object getParam(String key) {
                        // Values are read at lookup time, so the plugin sees the current server,
                        // role and zone data rather than what existed at init; any unrecognized
                        // key yields null.
                        if ("getServerId".equals(key)) {
                            return AllinDataManager.getInstance().getGameData().serverId;
                        } else if ("getRoleLevel".equals(key)) {
                            return AllinDataManager.getInstance().getGameData().roleLevel;
                        } else if ("getGlobalConfig".equals(key)) {
                            return ConfigTask.getConfigAsJSONString();
                        } else if ("getAppName".equals(key)) {
                            return AllinSystemUtils.getAppName(AllinBaseManager.getInstance().getContext());
                        } else if ("isFeedBackEnable".equals(key)) {
                            // Support for the feedback page is asked of customService on every
                            // lookup, not cached.
                            boolean result = AllinSDK.invokeBool(
                                    "customService",
                                    "isSupportCustomFeedbackPage",
                                    null);
                            Flog.d(TAG, "isFeedbackEnable = " + result);
                            return result;
                        } else if ("getZoneId".equals(key)) {
                            return AllinDataManager.getInstance().getGameData().zoneId;
                        }else {
                            return null;
                        }
                    }
                })
                .setOnInnerJumpListener(new OnInnerJumpListener() {
                    @Override
                    public void onInnerJump(JSONObject params) {
                        // Forwards the plugin's params unchanged, with code 1 and an empty
                        // message.
                        BaseWrapperManager.getInstance().wrapperCallback(
                                "commonComp",
                                "onInnerJumpCallback", 1, "", params);
                    }
                });
        QuickJumpDelegate.getInstance().initConfig(AllinBaseManager.getInstance().getContext(), quickJumpInitConfig);

        // Each call to init registers another listener on the bus.
        KwaiEventBus.register(new KwaiEventHandler.FunEventListener() {
            @Override
            public void onFunEventReceive(KwaiEventHandler.FunEvent event) {
                Flog.d(TAG, event.tag());
                // Only update_timing "0" reloads quick-jump data; other timings are ignored. The
                // game may pass it as a number or as text, so 0 and "0" both count.
                if (event.tag().equals("platform_role_update")) {
                    String updateTiming = null;
                    try {
                        // String.valueOf turns a missing value into "null" rather than throwing,
                        // so it simply fails the "0" check.
                        updateTiming = String.valueOf(event.getVal("update_timing"));
                        Flog.d(TAG,"快跳收到 updateRoleInfo  timing:"+updateTiming);
                        if(updateTiming.equals("0")){
                            QuickJumpDelegate.getInstance().initData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public String getName() {
        return "comp-quick-jump";
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }

    @Override
    public void attachBaseContext(Context base, String compId) {
    }

    /**
     * param must not be null, since get is called on it directly; a missing "key" gives an empty
     * entrance string.
     */
    public void quickJump(Map<String, Object> param){
        String entrance = "";
        Object obj = param.get("key");
        if(obj != null){
            entrance = obj.toString();
        }

        // Sizing is rewritten into the shared config on every call, so an omitted imageRect resets
        // both values to their defaults instead of keeping the previous call's values.
        setFacePhotoSize(param.get("imageRect"));

        QuickJumpDelegate.getInstance().quickJump(entrance, new QuickJumpListener(){
            @Override
            public void result(int code, String error_msg, JSONObject data) {
                callbackQuickJump(code, error_msg,data);
            }
        });
    }

    /**
     * 动态设置人脸图片的宽高比例
     * @param obj imageRect 表示设置图片宽高比和图片宽度占弹窗宽度比例;使用方式示例:
     * `imageRect: {
     *       'imageRatio': "16_9",
     *       'widthScale': "50",
     *  }`
     * imageRatio 表示图片宽高比,默认 16_9
     * widthScale 表示图片宽度占弹窗宽度比例,取值范围 20~100
     */
    private void setFacePhotoSize(Object obj) {
        QuickJumpInitConfig initConfig = QuickJumpDelegate.getInstance().getInitConfig();
        if (initConfig == null) {
            Flog.d(TAG, "quickJump init config is null");
            return;
        }
        // Zero and empty mean "not given"; a non-Map imageRect leaves both, so the defaults apply.
        // Example: {"imageRatio":"4_3","widthScale":"150"} gets 0 from parseScale, giving 75.0
        // with ratio "4_3".
        double widthScale = 0;
        String imageRatio = "";
        if (obj instanceof Map) {
            Map scaleMap = (Map) obj;
            Object imageRatioObj = scaleMap.get("imageRatio");
            if (imageRatioObj != null) {
                imageRatio = imageRatioObj.toString();
            }
            // parseScale's int result widens to double here.
            widthScale = parseScale(scaleMap.get("widthScale"));
            Flog.d(TAG, "quickJump input widthScale=" + widthScale + ", imageRatio=" + imageRatio);
        }
        // 如果没传图片宽高比,则默认使用16:9
        if (TextUtils.isEmpty(imageRatio)) {
            imageRatio = DEFAULT_IMAGE_RATIO;
        }
        // widthScale不传或取值异常,默认使用75
        if (widthScale == 0) {
            widthScale = WIDTH_SCALE;
        }
        initConfig.setWidthScale(widthScale);
        initConfig.setImageRatio(imageRatio);
    }

    /**
     * 解析widthScale
     * @param obj  业务层传入属性 obj
     * @return parseInt
     */
    private int parseScale(Object obj) {
        // Only Integer and String are read; other types, such as a Double 50.0, stay 0 and fall
        // back to the default.
        int parseInt = 0;
        if (obj instanceof Integer) {
            parseInt = (int) obj;
        } else if (obj instanceof String) {
            try {
                // A non-integer string such as "50.5" throws here; the exception is logged and the
                // value stays 0.
                parseInt = Integer.parseInt((String) obj);
            } catch (Exception e) {
                Flog.d(TAG, "quickJump scale parseInt Exception: " + e.getMessage());
            }
        }
        // 取值范围 20~100，超过范围不生效
        if (parseInt < 20 || parseInt > 100) {
            parseInt = 0;
        }
        return parseInt;
    }

    public void checkQuickJumpEnable(Map<String, Object> param){
        String entrance = "";
        // Same entrance extraction as quickJump, including the requirement that param is non-null.
        Object obj = param.get("key");
        if(obj != null){
            entrance = obj.toString();
        }
        QuickJumpDelegate.getInstance().checkQuickJumpEnable(entrance, new QuickJumpListener(){
            @Override
            public void result(int code, String error_msg, JSONObject data) {
                // The plugin's result is passed through unchanged under the method name
                // "checkQuickJumpEnable".
                BaseWrapperManager.getInstance().wrapperCallback(
                        "commonComp", "checkQuickJumpEnable",
                        code, error_msg, data);
            }
        });
    }

    /**
     * Reports every quickJump result under the method name "quickJump".
     */
    private void callbackQuickJump(int code,String msg,JSONObject obj) {
        BaseWrapperManager.getInstance().wrapperCallback(
                "commonComp", "quickJump",
                code, msg, obj);
    }
}
