/*
 * Singleton privacy template backed by PrivacyManager. attachBaseContext adds a timeout
 * interceptor for privacy HTTP traffic. appOnCreate initialises PrivacyManager with the privacy
 * host and a request-parameter callback, and only the main process then fetches the protocol
 * content. init stores the listener and opens the privacy dialog. Later dialog results go to
 * whichever listener the most recent init stored. showPrivacy and showPrivacyProtocol are guarded
 * by SingleClickUtils, so quick repeats are dropped.
 */
package com.teltatra.sdk.allin.privacy.cn;

import android.app.Activity;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickUtils;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Interceptor;
import com.teltatra.sdk.allin.base.allinbase.utils.ApkUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.config.HttpConfigCollector;
import com.teltatra.sdk.allin.core.base.ActivityStackManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.privacy.IThirdChannelPrivacyListener;
import com.teltatra.sdk.allin.core.wrapper.privacy.OnPrivacyWrapperListener;
import com.teltatra.sdk.allin.plugin.privacy_cn.PrivacyManager;
import com.teltatra.sdk.allin.plugin.privacy_cn.PrivacyModel;
import com.teltatra.sdk.allin.privacy.PrivacyTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KwaiPrivacy extends PrivacyTemplate {
    private static final String TAG = "KwaiPrivacy";
    private static final KwaiPrivacy sInstance = new KwaiPrivacy();
    /**
     * Set only by init, so results of a showPrivacy call made before init reach no listener.
     */
    private OnPrivacyWrapperListener listener;

    public static KwaiPrivacy getInstance() {
        return sInstance;
    }

    @Override
    public void attachBaseContext(Context base, String configJson) {
        // Register a timeout interceptor for the privacy HTTP requests
        HttpConfigCollector.Ins().addHttpConfigProvider(new HttpConfigCollector.HttpConfigProvider() {
            @Override
            public List<Interceptor> getAppInterceptors() {
                // A new list with one new interceptor is built each time the collector asks for
                // app interceptors.
                List<Interceptor> interceptors = new ArrayList<>();
                interceptors.add(new PrivacyTimeoutInterceptor());
                return interceptors;
            }
        });
    }

    @Override
    public void appOnCreate(Context context) {
        PrivacyManager.getIns().init(AllinHostConstant.getINS().getHostPrivacy(), new PrivacyManager.PrivacyInitListener() {
            @Override
            public HashMap<String, String> getRequestParams() {
                // The values are read from AllinDataManager whenever PrivacyManager calls this
                // method, not once at init, so later changes to channel or app id are picked up.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("channel", AllinDataManager.getInstance().getChannel());
                headers.put("app_id", AllinDataManager.getInstance().getAppId());
                headers.put("package_channel", AllinDataManager.getInstance().getPublishAppMarket());
                return headers;
            }
        });
        // Every process initialises PrivacyManager, but only the main process requests the
        // protocol content.
        boolean isMainProcess = ApkUtil.isMainProcess(AllinBaseManager.getInstance().getApplication());
        Flog.v(TAG, "isMainProcess:" + isMainProcess);
        if (isMainProcess) {
            PrivacyModel.getInstance().requestProtocolContent();
        }
    }

    @Override
    public void init(OnPrivacyWrapperListener listener) {
        super.init(listener);
        this.listener = listener;

        showPrivacy(null);
    }

    public void showPrivacy(Map<String, Object> ext) {
        // A call judged a fast click under the key pair "privacy"/"showPrivacy" returns here, so
        // no dialog opens and no listener callback fires.
        if (SingleClickUtils.isFastClick("privacy", "showPrivacy")) {
            return;
        }
        Flog.v(TAG, "---------- " + TAG + " | open ----------");
        // The privacy dialog attaches to the game activity, while the protocol page below uses the
        // top activity.
        Activity activity = ActivityStackManager.getInstance().getGameActivity();
        PrivacyManager.getIns().showPrivacy(activity, new PrivacyManager.PrivacyListener() {
            @Override
            public void onPrivacyCallback(boolean isAgree, Object... args) {
                if (listener != null) {
                    listener.onNext(isAgree);
                }
            }
        });
    }

    @Override
    public void showPrivacyProtocol(Map<String, Object> ext) {
        if (SingleClickUtils.isFastClick("privacy", "showPrivacyProtocol")) {
            return;
        }
        Flog.v(TAG, "---------- " + TAG + " | showPrivacyProtocol ----------");
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        // ext must not be null. When the "protocol" key is absent, nothing is opened.
        Object protocol = ext.get("protocol");
        if (protocol != null) {
            PrivacyManager.getIns().openPrivacyProtocol(activity, protocol.toString());
        }
    }

    @Override
    public void setPrivacyState(Map<String, Object> ext) {
        Object agree = ext.get("agree");
        if (agree != null) {
            // Only a value whose text equals "true" in any case, for example Boolean.TRUE or
            // "TRUE", stores agreement. "false" or any other value leaves the stored state as it
            // is.
            if ("true".equalsIgnoreCase(agree.toString())) {
                PrivacyManager.getIns().setPrivacyState(AllinBaseManager.getInstance().getContext(), true);
            }
        }
    }

    @Override
    public boolean getPrivacyState(Map<String, Object> ext) {
        // ext is ignored, and the state comes from PrivacyManager for the SDK context.
        return PrivacyManager.getIns().getPrivacyState(AllinBaseManager.getInstance().getContext());
    }

    public void showThirdChannelPrivacy(final IThirdChannelPrivacyListener thirdChannelPrivacyListener) {
        Activity activity = ActivityStackManager.getInstance().getGameActivity();
        // The channel privacy result is logged and passed straight through with its extra args.
        // The listener is called without a null check, so it must not be null.
        PrivacyManager.getIns().showChannelPrivacy(activity, new PrivacyManager.PrivacyListener() {
            @Override
            public void onPrivacyCallback(boolean isAgree, Object... args) {
                Flog.d(TAG, String.format("三方渠道登录隐私回调  isAgree：%s", isAgree));
                thirdChannelPrivacyListener.onPrivacyCallback(isAgree, args);
            }
        });
    }

    @Override
    public String getName() {
        return "kwai privacy";
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }
}
