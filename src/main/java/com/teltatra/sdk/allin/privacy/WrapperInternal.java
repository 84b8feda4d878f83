package com.teltatra.sdk.allin.privacy;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.wrapper.privacy.OnPrivacyWrapperListener;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the privacy plugin named in the module's sdk_list and hands it the wrapper's calls.
 */
class WrapperInternal {

    private static final String TAG = "Privacy-Wrapper";

    /**
     * The privacy plugin in use; the last one of sdk_list that loads.
     */
    private PrivacyTemplate mImpl;

    void attachBaseContext(Application application, Context base, String config) {
        JSONObject jsonObject = KwaiJSON.parseObject(config);
        if (jsonObject == null) {
            Flog.e(TAG, "privacy module init failed, please check config file");
            return;
        }
        JSONArray sdkList = jsonObject.optJSONArray("sdk_list");
        if (sdkList == null || sdkList.length() == 0) {
            Flog.e(TAG, "privacy module init failed, please check sdk_list");
            return;
        }
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject sdkItem = sdkList.optJSONObject(i);
            if (sdkItem == null) {
                continue;
            }
            String pluginClassName = sdkItem.optString("plugin_class_name");
            PrivacyTemplate impl = null;
            if (ClassUtils.checkClass(pluginClassName, PrivacyTemplate.class)) {
                impl = ClassUtils.getInstance(pluginClassName, PrivacyTemplate.class);
            }
            if (impl != null) {
                // The plugin gets its own sdk_list entry, not the whole module config.
                impl.attachBaseContext(base, sdkItem.toString());
                mImpl = impl;
                Flog.d(TAG, "load privacy plugin success for " + pluginClassName);
            } else {
                Flog.e(TAG, "load privacy plugin failed for " + pluginClassName);
            }
        }
    }

    void appOnCreate(Context context) {
        if (mImpl == null) {
            Flog.e(TAG, "appOnCreate: privacy impl not found");
            return;
        }
        mImpl.appOnCreate(context);
    }

    /**
     * Without a plugin nobody can ask the player, so the stored choice answers at once and the
     * other modules' init goes on.
     */
    void init(Map<String, String> config, OnPrivacyWrapperListener listener) {
        Flog.d(TAG, "init start");
        if (mImpl == null) {
            Flog.e(TAG, "init: privacy impl not found, answer the stored choice");
            if (listener != null) {
                listener.onNext(AllinDataManager.getInstance().isPrivacyAgree());
            }
            return;
        }
        mImpl.init(listener);
    }

    PrivacyTemplate getTemplateImp() {
        return mImpl;
    }
}
