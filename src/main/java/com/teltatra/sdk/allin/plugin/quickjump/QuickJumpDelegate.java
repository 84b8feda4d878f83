/*
 * A process-wide singleton that wires the quick-jump model and presenter together and sends entry
 * checks and jump requests on to the presenter. initConfig must run first. It stores the context
 * and config, builds a new presenter and model, initialises the model with the config and then the
 * presenter. If initData, checkQuickJumpEnable or quickJump is called before that, it hits a null
 * field. The getters give other classes access to this shared state.
 */
package com.teltatra.sdk.allin.plugin.quickjump;

import android.content.Context;

import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpInitConfig;
import com.teltatra.sdk.allin.plugin.quickjump.internal.QuickJumpListener;
import com.teltatra.sdk.allin.plugin.quickjump.logic.QuickJumpPresenter;
import com.teltatra.sdk.allin.plugin.quickjump.model.QuickJumpModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引导跳转代理类
 */
public class QuickJumpDelegate {
    private Context context;
    private QuickJumpPresenter presenter;
    private QuickJumpModel model;
    private QuickJumpInitConfig initConfig;
    public static QuickJumpDelegate getInstance() {
        return GameJumpDelegateHolder.INSTANCE;
    }
    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class GameJumpDelegateHolder {
        private static final QuickJumpDelegate INSTANCE = new QuickJumpDelegate();
    }

    /**
     * 初始化配置
     *
     * @param context  上下文对象
     * @param initConfig 跳转业务配置初始化对象
     */
    public void initConfig(Context context, QuickJumpInitConfig initConfig) {
        this.context = context;
        this.initConfig = initConfig;

        //初始化Presenter层
        presenter = new QuickJumpPresenter();

        //初始化Model层
        model = new QuickJumpModel();
        model.init(initConfig);

        presenter.init();
    }

    /**
     * 初始化数据
     */
    public void initData() {
        model.initData();
    }

    /**
     * 检查是否可以跳转
     *
     * @param entryKey 入口标识key
     * @param listener 跳转结果回调
     */
    public void checkQuickJumpEnable(String entryKey, QuickJumpListener listener) {
        presenter.checkQuickJumpEnable(entryKey, listener);
    }

    /**
     * 唤起跳转提示
     *
     * @param entryKey 请求参数:入口标识key
     * @param listener 跳转结果回调
     */
    public void quickJump(String entryKey, QuickJumpListener listener) {
        presenter.quickJump(entryKey, listener);
    }

    //-----getter
    public Context getContext() {
        return context;
    }

    public QuickJumpPresenter getPresenter() {
        return presenter;
    }

    public QuickJumpModel getModel() {
        return model;
    }

    public QuickJumpInitConfig getInitConfig() {
        return initConfig;
    }

    /**
     * 将入口key包装为请求参数
     *
     * @param key 跳转入口key
     * @return 包含key的请求参数对象
     */
    public static JSONObject wrapperKey(String key) {
        // For key "home" this yields {"key":"home"}. A JSONException is only logged, so callers
        // always get an object back.
        JSONObject param = new JSONObject();
        try {
            param.put("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }
}
