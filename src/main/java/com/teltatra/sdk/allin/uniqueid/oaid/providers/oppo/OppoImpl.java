/*
 * Fetches the OAID advertising identifier through OpenIDSDK and reports it to an IOaidGetter
 * callback. The constructor fixes an application-level context. doHandle initialises the SDK with
 * that context, checks support and then requests the OAID-type ids, calling the getter at most
 * once with either the value or a failure message.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.oppo;

import android.app.Application;
import android.content.Context;

import com.kwai.opensdk.secdfp.bean.OpenIDInfo;
import com.kwai.opensdk.secdfp.sdk.OpenIDSDK;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;

public class OppoImpl implements IOaidHandle {

    private final Context context;

    public OppoImpl(final Context context) {
        // An Application is kept as is; any other context is replaced by its application context,
        // so the handle never holds the caller's own context.
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
    }

    @Override
    public boolean supported() {
        return false;
    }

    @Override
    public void doHandle(final IOaidGetter getter) {
        // If either the context or the getter is null, the method returns without any callback.
        if (this.context != null && getter != null) {
            // The SDK is initialised on every call, before the support check and the id request.
            OpenIDSDK.init(context);
            boolean isSupported = OpenIDSDK.isSupported();

            if(!isSupported){
                getter.onOaidGetFailed("not support");
            } else {
                OpenIDInfo openIdInfo = OpenIDSDK.getIds(this.context, OpenIDInfo.Type_OAID);
                // Only a null info object counts as failure; otherwise whatever getOAID returns is
                // forwarded as a success.
                if (openIdInfo == null) {
                    getter.onOaidGetFailed("oaid get faild!");
                    return;
                }
                String oaid = openIdInfo.getOAID();
                getter.onOaidGetSuccess(oaid);
            }
        }
    }

    public static final String CLASS_NAME = "com.heytap.openid.IdentifyService";

    public static final String CLASS_NAME1 = "com.oplus.stdid.IdentifyService";

}
