/*
 * Connects the SDK event bus to AttributionManager as a singleton tracking plugin.
 * attachBaseContext must run before init, because initAttribution passes the stored mContext to
 * AttributionManager.init. Events about OAID upload become "allin_sdk_deviceid" reports through
 * reportDeviceId. OAID success, an af id or a user agent each trigger an attribution request, and
 * the callback of each completed request is reported the same way. doTrack is empty, so events
 * passed through the tracking template produce nothing here.
 */
package com.teltatra.sdk.allin.advert.attribution;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.AllinReport;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.wrapper.track.TrackingTemplate;
import com.teltatra.sdk.allin.plugin.attribution.AttributionConfig;
import com.teltatra.sdk.allin.plugin.attribution.AttributionManager;
import com.teltatra.sdk.allin.plugin.attribution.OnAdActiveListener;

import java.util.HashMap;
import java.util.Map;

public class AdvertAttribution extends TrackingTemplate {

    private static final String TAG = "AdvertAttribution";

    private Context mContext;
    private static final String EVENT_UPLOAD_OAID_START = "uploadOAIDStart";
    private static final String EVENT_UPLOAD_OAID_SUCCESS = "uploadOAIDSuccess";
    private static final String EVENT_UPLOAD_OAID_FAILED = "uploadOAIDFailed";

    /**
     * The holder class is initialized only on the first call, and the JVM's class-initialization
     * locking means every caller gets the same instance.
     */
    public static AdvertAttribution getInstance() {
        return AdvertAttribution.InstanceImpl.mInstance;
    }

    private static class InstanceImpl{
        private final static AdvertAttribution mInstance=new AdvertAttribution();
    }

    @Override
    public void attachBaseContext(Application application, Context context, String config) {
        // Kept for initAttribution, which runs later from init and would otherwise hand
        // AttributionManager a null context.
        mContext = context;
        registerEvents();
    }

    @Override
    protected void doTrack(String eventName, Map<String, Object> params) {

    }

    @Override
    public void init() {
        super.init();
        initAttribution();
    }

    @Override
    public String getTrackingName() {
        return "advert-attribution";
    }

    @Override
    public String getTrackingVersion() {
        return "3.6.0";
    }

    private void initAttribution()
    {
        AttributionConfig attributionConfig = new AttributionConfig();
        // Host, IPv6 host, app id and test id are read once here, so values that change after init
        // are not seen by the attribution config.
        attributionConfig.setHost(AllinHostConstant.getINS().getHost())
                .setIpv6Host(AllinHostConstant.getINS().getHostByKey("api_host_ipv6"))
                .setAppId(AllinDataManager.getInstance().getAppId())
                .setTestId(AllinDataManager.getInstance().getTestId())
                .setOnAdActiveListener(new OnAdActiveListener() {
                    @Override
                    public void onComplete(String result, String msg) {
                        // Forwards the attribution outcome and message unchanged, so a non-empty
                        // msg arrives in the report as error_msg.
                        reportDeviceId(result, msg);
                    }
                })
                .setDynamicParamListener(new AttributionConfig.IAttributionDynamicParamListener() {
                    @Override
                    public Object getParam(String flag) {
                        // Only the "getUserAgent" flag is answered; any other flag returns null.
                        Object ret = null;
                        if("getUserAgent".equals(flag)){
                            String userAgent = AllinSystemUtils.getUserAgent();
                            Flog.d(getTag(),"getUserAgent = " + userAgent);
                            ret = userAgent;
                        }
                        return ret;
                    }
                });
        AttributionManager.getInstance().init(mContext, attributionConfig);
    }

    /**
     * 监听事件：OAID上报结果上报设备ID，OAID上报成功或收到UA、afId时发起归因请求
     */
    private void registerEvents()
    {
        KwaiEventBus.register(kwaiEvent -> {
            // Events that are null or have an empty tag are logged and dropped before the switch,
            // so the tag used below is never empty.
            if (kwaiEvent == null || TextUtils.isEmpty(kwaiEvent.tag())) {
                Flog.e(getTag(), "receive null kwaiEvent");
                return;
            }
            String tag = kwaiEvent.tag();
            switch (tag) {
                case EVENT_UPLOAD_OAID_START:
                    reportDeviceId("105", null);
                    break;
                case EVENT_UPLOAD_OAID_SUCCESS:
                case "received_af_id":
                case "received_user_agent":
                    // Each of these three events sends a fresh, empty parameter map.
                    AttributionManager.getInstance().request(new HashMap<>());
                    break;
                case EVENT_UPLOAD_OAID_FAILED:
                    // Falls into default, which only breaks, so this case reports "103" and
                    // nothing more.
                    reportDeviceId("103", null);
                default:
                    break;
            }
        });
    }

    private void reportDeviceId(String result, String msg)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("result", result);
        params.put("http_deviceid", AllinSystemUtils.getDeviceID());
        params.put("http_oaid", AllinSystemUtils.getOaid());
        params.put("system_deviceid", "");

        // Calls from the event handler pass null here, so only the attribution callback can add
        // error_msg.
        if (!TextUtils.isEmpty(msg)) {
            params.put("error_msg", msg);
        }

        AllinReport.report("allin_sdk_deviceid", params);
    }
}
