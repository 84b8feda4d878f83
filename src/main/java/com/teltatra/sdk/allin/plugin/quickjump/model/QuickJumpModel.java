package com.teltatra.sdk.allin.plugin.quickjump.model;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpConfigBean;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpInitConfig;

import java.util.List;

/**
 * Holds the quick-jump config of the current role. initData fetches it from the game host with the
 * role's server, level and zone; until the first answer arrives there is no config. A failed
 * fetch keeps the config of the previous role.
 */
public class QuickJumpModel {
    private static final String TAG = "quick_jump";

    private QuickJumpInitConfig initConfig;
    private volatile QuickJumpConfigBean configBean;

    public void init(QuickJumpInitConfig initConfig) {
        this.initConfig = initConfig;
    }

    /**
     * Fetches the config for the role the game reported last. The answer arrives on the main
     * thread.
     */
    public void initData() {
        if (initConfig == null) {
            Flog.e(TAG, "quick jump model not initialised, skip loading config");
            return;
        }
        Flog.d(TAG, "load quick jump config, server:" + initConfig.getServerId()
                + " level:" + initConfig.getRoleLevel() + " zone:" + initConfig.getZoneId());
        KwaiHttp.ins().create(QuickJumpRequest.class)
                .getJumpConfig(initConfig.getHost(), initConfig.getAppId(), initConfig.getChannel(),
                        initConfig.getServerId(), initConfig.getRoleLevel(), initConfig.getZoneId())
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<QuickJumpConfigBean>() {
                    @Override
                    public void onResponse(QuickJumpConfigBean data) {
                        if (data == null || !data.isSuccess()) {
                            Flog.e(TAG, "quick jump config failed: " + (data == null ? "empty answer"
                                    : data.getResult() + " " + data.getError_msg()));
                            return;
                        }
                        configBean = data;
                        Flog.d(TAG, "quick jump config loaded, entries:" + data.getGameJumpConfWrapper().size());
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        Flog.e(TAG, "quick jump config request failed: " + e.getErrorCode() + " " + e.getMessage());
                    }
                });
    }

    /**
     * Whether a config has been loaded.
     */
    public boolean isLoaded() {
        return configBean != null;
    }

    /**
     * The entry of the config with that conf_key; null when there is none or nothing is loaded.
     */
    public QuickJumpConfigBean.GameJumpItemBean findItem(String key) {
        QuickJumpConfigBean bean = configBean;
        if (bean == null || key == null) {
            return null;
        }
        List<QuickJumpConfigBean.GameJumpItemBean> items = bean.getGameJumpConfWrapper();
        for (QuickJumpConfigBean.GameJumpItemBean item : items) {
            if (item != null && key.equals(item.getConf_key())) {
                return item;
            }
        }
        return null;
    }
}
