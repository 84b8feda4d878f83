/*
 * Loads the Wiki plugin named in a JSON config and forwards lifecycle calls and named function
 * calls to it. attachBaseContext must run first: it reads the sdk_list array and creates each
 * listed plugin_class_name that ClassUtils accepts as a WikiTemplate. It then hands that entry's
 * JSON to the plugin and keeps the plugin in mImpl. appOnCreate and init call through to mImpl and
 * log an error when none was loaded, while callFunction passes the current mImpl to
 * ClassUtils.invoke.
 */
package com.teltatra.sdk.allin.wiki;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AllIn Wiki SDK Wrapper 封装
 */
public class WikiWrapperInternal extends WrapperLifecycleTemplate {

    private static final String TAG = "WikiWrapperInternal";

    /**
     * 实际承载的wiki
     */
    private WikiTemplate mImpl;

    /**
     * wrapper 调用接口函数
     * @param funcName   接口函数名
     * @param paramsMap  传入参数
     * @return  执行结果
     */
    public Object callFunction(String funcName, Map<String, Object> paramsMap) {
        Flog.d(TAG, "callFunction funcName:" + funcName);
        // mImpl may still be null here if attachBaseContext loaded no plugin.
        return ClassUtils.invoke(this.mImpl, "wiki", funcName, paramsMap);
    }

    /**
     * Application.onCreate被调用时用于启动
     * @param context   上下文信息
     */
    public void appOnCreate(Context context) {
        Flog.d(TAG, "onAppCreate");
        if (this.mImpl != null) {
            this.mImpl.onAppCreate(context);
        }else{
            Flog.e(TAG, "Share impl no found, failed to call onAppCreate");
        }
    }

    /**
     * @param application 传入的application
     * @param base        传入的上下文对象
     */
    public void attachBaseContext(Application application, Context base, String wikiParams) {
        Flog.d(TAG, "attachBaseContext");
        JSONObject jsonObject = KwaiJSON.parseObject(wikiParams);
        // When the config does not parse to an object, loading stops and mImpl keeps whatever
        // value it had before.
        if(jsonObject == null){
            Flog.e(TAG, "wiki module init failed, please check config file");
            return;
        }
        JSONArray jsonArray = jsonObject.optJSONArray("sdk_list");
        if(jsonArray == null || jsonArray.length() == 0){
            Flog.e(TAG, "wiki module init failed, please check sdkList");
            return;
        }
        // Entries are tried in order and each successful load overwrites mImpl. With two loadable
        // entries, both receive attachBaseContext but only the second stays in mImpl.
        for(int i = 0; i < jsonArray.length(); i ++){
            JSONObject wikiObj = jsonArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a log line.
            if(wikiObj == null){
                continue;
            }
            String key = wikiObj.optString("plugin_class_name");
            Class<WikiTemplate> targetClazz = WikiTemplate.class;
            WikiTemplate implInstance = null;
            boolean isExists = ClassUtils.checkClass(key, targetClazz);
            if(isExists) {
                implInstance = ClassUtils.getInstance(key, targetClazz);
            }
            if(implInstance != null){
                // The plugin receives only its own sdk_list entry, serialised back to JSON, not
                // the whole config.
                implInstance.attachBaseContext(application, base, wikiObj.toString());
                this.mImpl = implInstance;
                Flog.d(TAG, "load wiki plugin succsss for " + key);
            } else {
                Flog.e(TAG, "load wiki plugin failed for " + key + ", cannot invoke attachBaseContext");
            }
        }
    }

    /**
     * wrapper init
     * @param params 配置参数
     * @param listener OnWrapperListener
     */
    void init(Map<String, String> params, OnWrapperListener listener) {
        Flog.d(TAG, "init start");
        // Without a loaded plugin, init only logs; params and listener are not passed on to the
        // plugin.
        if (this.mImpl != null) {
            this.mImpl.init();
        } else {
            Flog.e(TAG, "Wiki impl no found, failed to init");
        }
    }
}
