/*
 * Exposes the QR code feature to the wrapper framework as one eagerly created instance, forwarding
 * lifecycle calls and function dispatch to a QRCodeWrapperInternal it owns. attachBaseContext and
 * appOnCreate run the base-class step first and then the internal one. init and callFunction go to
 * the internal object only, and callFunction logs the method name before dispatching.
 */
package com.teltatra.sdk.allin.qrcode;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.List;
import java.util.Map;

public class QRCodeWrapper extends BaseCoreWrapper {
    private final QRCodeWrapperInternal mInternal = new QRCodeWrapperInternal();
    private static final QRCodeWrapper sInstance = new QRCodeWrapper();

    public static QRCodeWrapper getInstance() {
        return sInstance;
    }

    private QRCodeWrapper(){
    }

    /*******************************生命周期*****************************************/
    @Override
    public void attachBaseContext(Application app, Context base, String gameConfig) {
        super.attachBaseContext(app, base, gameConfig);
        mInternal.attachBaseContext(app, base, gameConfig);
    }

    @Override
    public void appOnCreate(Context context) {
        super.appOnCreate(context);
        mInternal.onAppCreate(context);
    }

    @Override
    public void init(Map<String, String> clientDataMap, OnWrapperListener listener) {
        // init does not call the base class; the internal object alone handles the client data and
        // the listener.
        mInternal.init(clientDataMap, listener);
    }

    /*******************************wrapper名字*****************************************/
    @Override
    public WrapperLifecycleTemplate getWrapperLifecycleTemplate() {
        // This wrapper supplies no lifecycle template of its own; its implementations are exposed
        // through getImplList instead.
        return null;
    }

    @Override
    public String getWrapperName() {
        return "wrapper-qrcode";
    }

    @Override
    public String getWrapperVersion() {
        return "3.6.0";
    }

    /*******************************wrapper核心*****************************************/
    @Override
    public Object callFunction(String methodName, Map<String, Object> paramMap) {
        Flog.d(QRCodeWrapperInternal.TAG, "callFunction funcName:" + methodName);
        // Whatever the internal dispatcher returns, null included, goes straight back to the
        // caller.
        return mInternal.callFunction(methodName, paramMap);
    }

    @Override
    public List<WrapperLifecycleTemplate> getImplList() {
        return mInternal.getImplList();
    }
}
