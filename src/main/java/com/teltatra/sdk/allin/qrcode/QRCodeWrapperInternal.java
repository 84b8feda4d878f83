/*
 * Reads sdk_list from the module config, creates each listed class that passes as a
 * QRCodeTemplate, hands it its own entry as JSON and keeps it in mImpl. Later calls (onAppCreate,
 * init, callFunction) go to that one instance, and getImplList hands it out. attachBaseContext
 * must run first: until then mImpl is null, and onAppCreate and init do nothing on their own, with
 * init logging an error.
 */
package com.teltatra.sdk.allin.qrcode;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The QR code module: loads the plugin named in its sdk_list and passes the game's calls to it.
 */
public class QRCodeWrapperInternal {

    static final String TAG = "QRCodeWrapperInternal";

    private static final String MODULE_NAME = "qrcode";

    /**
     * Null until attachBaseContext loads a plugin. It stays null when no entry loads.
     */
    private QRCodeTemplate mImpl;

    public void attachBaseContext(Application application, Context base, String config) {
        Flog.d(TAG, "attachBaseContext");
        JSONObject jsonObject = KwaiJSON.parseObject(config);
        JSONArray sdkList = jsonObject == null ? null : jsonObject.optJSONArray("sdk_list");
        if (sdkList == null || sdkList.length() == 0) {
            Flog.e(TAG, "qrcode module init failed, please check sdk_list");
            return;
        }
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject item = sdkList.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String className = item.optString("plugin_class_name");
            QRCodeTemplate impl = null;
            // An entry whose class fails ClassUtils.checkClass or yields no instance is logged and
            // skipped. The loop then goes on to the next entry.
            if (ClassUtils.checkClass(className, QRCodeTemplate.class)) {
                impl = ClassUtils.getInstance(className, QRCodeTemplate.class);
            }
            if (impl == null) {
                Flog.e(TAG, "load qrcode plugin failed for " + className);
                continue;
            }
            impl.attachBaseContext(base, item.toString());
            // Every loaded entry overwrites the one before, so with several valid entries the last
            // one is kept. Each of them still got its attachBaseContext call.
            mImpl = impl;
            Flog.d(TAG, "load qrcode plugin " + impl.getPluginName() + " " + impl.getPluginVersion());
        }
    }

    public void onAppCreate(Context context) {
        if (mImpl != null) {
            mImpl.onAppCreate(context);
        }
    }

    public void init(Map<String, String> params, OnWrapperListener listener) {
        if (mImpl != null) {
            mImpl.init();
        } else {
            Flog.e(TAG, "qrcode impl not found, failed to init");
        }
    }

    public Object callFunction(String funcName, Map<String, Object> params) {
        // mImpl is passed as it is, even while it is null.
        return ClassUtils.invoke(mImpl, MODULE_NAME, funcName, params);
    }

    public List<WrapperLifecycleTemplate> getImplList() {
        // Builds a new list on each call: it is empty without a plugin and holds only mImpl
        // otherwise.
        List<WrapperLifecycleTemplate> list = new ArrayList<>();
        if (mImpl != null) {
            list.add(mImpl);
        }
        return list;
    }
}
