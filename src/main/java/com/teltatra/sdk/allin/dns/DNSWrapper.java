/*
 * A single shared DNS module wrapper passes the SDK lifecycle calls (attach, init, impl list,
 * function calls) to a private DNSWrapperInternal. The host framework sees only this class. Calls
 * are forwarded in the order the framework makes them.
 */
package com.teltatra.sdk.allin.dns;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.List;
import java.util.Map;

public class DNSWrapper extends BaseCoreWrapper {
    /**
     * Eagerly created when the class loads; getInstance always returns this same object, and the
     * private constructor prevents others.
     */
    private static final DNSWrapper sInstance = new DNSWrapper();

    public static DNSWrapper getInstance() {
        return sInstance;
    }

    /**
     * Holds the real DNS state; every forwarded call goes to this one instance.
     */
    private final DNSWrapperInternal mInternal = new DNSWrapperInternal();

    private DNSWrapper() {
    }


    /**
     * The base class is attached first, so its context is set before the internal object receives
     * the same application, context and config string.
     */
    @Override
    public void attachBaseContext(Application application, Context context, String config) {
        super.attachBaseContext(application, context, config);
        mInternal.attachBaseContext(application, context, config);
    }

    /**
     * No single lifecycle template is exposed; the implementations are reported through
     * getImplList instead.
     */
    @Override
    public WrapperLifecycleTemplate getWrapperLifecycleTemplate() {
        return null;
    }

    @Override
    public String getWrapperName() {
        return "wrapper-dns";

    }

    @Override
    public String getWrapperVersion() {
        return "3.6.0";
    }

    /**
     * 初始化入口
     *
     * @param params   初始化时的参数
     * @param listener 初始化回调
     */
    @Override
    public void init(Map<String, String> params, OnWrapperListener listener) {
        mInternal.init(params, listener);
    }

    /**
     * 获取底层的实现
     *
     * @return 底层的实现
     */
    @Override
    public List<WrapperLifecycleTemplate> getImplList() {
        return mInternal.getImplList();
    }

    /**
     * Every call is logged at error level. "resolveDomains" goes to its own method, and any other
     * name goes to the internal generic dispatch. The result is always null, so callers get no
     * value back either way.
     */
    @Override
    public Object callFunction(String funcName, Map<String, Object> customData) {
        Flog.e("DNSWrapperInternal", "callFunction funcName:" + funcName);
        if ("resolveDomains".equals(funcName)) {
            mInternal.resolveDomains(customData);
        } else {
            mInternal.callFunction(funcName, customData);
        }
        return null;
    }
}
