/*
 * A tracking plugin singleton built on TrackingTemplate that feeds events to the Hive tracker. On
 * app create it sends one "allin_sdk_randomid" event through ThreadUtil.execute. That event
 * carries app, channel, random ID and time zone data and goes straight to the Hive host, and each
 * failure retries it until four attempts have been made. init sets up HiveTracker with the game
 * activity and a HiveConfig, then listens on the event bus for "purchase_event". Each pay result
 * is turned into a purchase report through Reporter. doTrack hands all template events to
 * HiveTracker.
 */
package com.teltatra.sdk.allin.bi.hive;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.report.SessionManager;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.core.AllinSDKInternal;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.base.ActivityStackManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;
import com.teltatra.sdk.allin.core.wrapper.track.TrackingTemplate;
import com.teltatra.sdk.allin.plugin.hive.HiveTracker;
import com.teltatra.sdk.allin.plugin.hive.bean.CommonPackageBean;
import com.teltatra.sdk.allin.plugin.hive.bean.EventPackageBean;
import com.teltatra.sdk.allin.plugin.hive.bean.ResponseBean;
import com.teltatra.sdk.allin.plugin.hive.bean.TrackerBean;
import com.teltatra.sdk.allin.plugin.hive.internal.HiveConfig;
import com.teltatra.sdk.allin.plugin.hive.network.HiveUploadRequestV2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BIHive extends TrackingTemplate {

    public static final int LOG_MAX_CACHE_COUNT = 30;
    public static final int LOG_REPORT_COUNT = 30;
    public static final int LOG_REPORT_INTERVAL = 30;

    public static BIHive getInstance() {
        return BIHive.InstanceImpl.mInstance;
    }

    /**
     * Holder class: the instance is created when getInstance first loads this class, and JVM class
     * initialization ensures that happens only once.
     */
    private static class InstanceImpl {
        private static final BIHive mInstance = new BIHive();
    }

    @Override
    public void attachBaseContext(Application application, Context base, String config) {
        // Only logs the config; nothing here is stored.
        Flog.d(getTag(), "attachBaseContext: config:" + config);
    }

    @Override
    public void onAppCreate(Context ctx) {
        super.onAppCreate(ctx);
        // The report is passed to ThreadUtil.execute rather than run inline in onAppCreate.
        ThreadUtil.execute(() -> {
            reportRandomId();
        });
    }

    /**
     * 上报随机 ID 事件，失败时重试
     */
    private void reportRandomId() {
        String appId = AllinDataManager.getInstance().getAppId();
        String host = AllinHostConstant.getINS().getHostHive();
        // With no host the event is never built and nothing is retried.
        if (TextUtils.isEmpty(host)) {
            Flog.e(getTag(), "host cannot be empty, stop upload hive data");
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("allin_plugin_name", getTrackingName());
        map.put("allin_plugin_version", getTrackingVersion());

        TrackerBean trackerBean = new TrackerBean();
        CommonPackageBean commonBean = new CommonPackageBean();
        commonBean.setAppId(appId);
        commonBean.setRandomId(AllinSystemUtils.getRandomId());
        commonBean.setChannel(AllinDataManager.getInstance().getChannel());
        commonBean.setPackageChannel(AllinDataManager.getInstance().getPublishAppMarket());
        commonBean.setAllinSdkVersion(AllinSDKInternal.getInstance().getPluginVersion());

        // Uses the zone offset at the current moment, so daylight saving is included, and converts
        // milliseconds to hours with two decimals using HALF_UP. For example, 19,800,000 ms
        // becomes 5.50 and -12,600,000 ms becomes -3.50.
        BigDecimal bigDecimal = BigDecimal.valueOf((double) TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        BigDecimal HOUR = BigDecimal.valueOf(60 * 60 * 1000L);
        commonBean.setZoneOffset(bigDecimal.divide(HOUR, 2, RoundingMode.HALF_UP).doubleValue());

        EventPackageBean eventBean = new EventPackageBean();
        eventBean.setAction("allin_sdk_randomid");
        eventBean.setClientTimestamp(System.currentTimeMillis());
        eventBean.setElementParams(map);

        trackerBean.setCommonPackage(commonBean);
        // A single standalone event, so the increment ID is fixed at 0.
        trackerBean.setClientIncrementId(0L);
        trackerBean.setEventPackage(eventBean);
        // The short standard-time display name and the zone ID, joined by one space.
        trackerBean.setTimeZone(TimeZone.getDefault().getDisplayName(false, 0) + " " + TimeZone.getDefault().getID());

        JSONArray uploadArray = new JSONArray();
        try {
            // The tracker's JSON is reparsed from its string form into a new JSONObject before it
            // is added to the array.
            uploadArray.put(new JSONObject(trackerBean.toJSON().toString()));
        } catch (JSONException e) {
            Flog.e(getTag(), "json data exception, stop upload hive data");
        }

        Flog.d(getTag(), "uploadArray: config:" + uploadArray);

        retryUpload(host, appId, uploadArray, 0);
    }

    private void retryUpload(String host, String appId, JSONArray array, int time) {

        // time counts failed attempts. Calls with time 0 to 3 each upload, so a failure at time 3
        // recurses with 4 and stops quietly after four attempts in all.
        if (time == 4) {
            return;
        }

        // Retries start at once from onFailure, with no delay, and send the same array again; a
        // response only logs its status.
        KwaiHttp.ins().create(HiveUploadRequestV2.class)
                .uploadTrackerData(host, appId, array)
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<ResponseBean>() {
                    @Override
                    public void onResponse(ResponseBean bean) {
                        Flog.d(BIHive.this.getTag(), String.format("日志上传结果 result：%s", bean.getStatus()));
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        Flog.d(BIHive.this.getTag(), String.format("日志上传结果 onFailure：%s", e.getMessage()));
                        retryUpload(host, appId, array, time + 1);
                    }
                });
    }


    @Override
    protected void doTrack(String event, Map<String, Object> params) {
        // Tracked events are forwarded unchanged to the Hive tracker.
        HiveTracker.getInstance().track(event, params);
    }

    @Override
    public String getTrackingName() {
        return "bi-hive";
    }

    @Override
    public String getTrackingVersion() {
        return "3.6.0";
    }

    @Override
    public void init() {
        super.init();
        Flog.d(getTag(), "init");
        // The tracker is initialized before registerEvents, and each init call registers another
        // bus listener.
        Activity activity = ActivityStackManager.getInstance().getGameActivity();
        HiveConfig config = generateHiveConfig();
        HiveTracker.getInstance().init(activity, config);
        registerEvents();
    }

    private void registerEvents() {

        // Events with a null tag or null or empty data are dropped, and only "purchase_event" is
        // handled.
        KwaiEventBus.register(frameworkEvent -> {
            String tag = frameworkEvent.tag();
            if (tag == null) {
                return;
            }
            HashMap data = frameworkEvent.data();
            if (data == null || data.isEmpty()) {
                return;
            }

            switch (tag) {
                case "purchase_event":
                    // 支付结果上报
                    onReceivePayResult(data);
                    break;
                default:
                    break;
            }
        });
    }

    private void onReceivePayResult(Map<String, Object> data) {
        JSONObject payResultParam = new JSONObject();
        // If "pay_result" is missing the value is null and the method returns. If it is not a
        // JSONObject, the cast exception is caught and the empty object above is kept, so a report
        // with default values is still sent.
        try {
            payResultParam = (JSONObject) data.get("pay_result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (payResultParam == null) {
            return;
        }
        // A missing price becomes "0", and the same string is used for both value and
        // purchase_price; missing text fields become empty strings.
        String amount = payResultParam.optString("price", "0");
        Map<String, Object> params = new HashMap<>();
        params.put("currency", payResultParam.optString("currencyType"));
        params.put("value", amount);
        params.put("purchase_price", amount);
        params.put("item_id", payResultParam.optString("productId"));
        params.put("item_name", payResultParam.optString("productName"));
        // The transaction ID comes from TraceIdManager, not from the pay result.
        params.put("transaction_id", TraceIdManager.getInstance().getPayTraceId());
        reportInternal("allin_sdk_dspsdk_purchase", params);
    }

    private void reportInternal(String eventName, Map<String, Object> params) {
        // Purchase reports go through Reporter under the SDK ID "hive", not through doTrack and
        // HiveTracker.
        Reporter.reportBySDKId(getTrackingName(), getTrackingVersion(), "hive", eventName, params);
    }


    private HiveConfig generateHiveConfig() {
        HiveConfig config = new HiveConfig();
        // Static app, device and network fields are read once here when init runs.
        config.setHost(AllinHostConstant.getINS().getHostHive())
                .setAppId(AllinDataManager.getInstance().getAppId())
                .setChannel(AllinDataManager.getInstance().getChannel())
                .setVersionName(AllinSystemUtils.getPackageVersion()[0])
                .setVersionCode(AllinSystemUtils.getVersionCode())
                .setPackageName(AllinSystemUtils.getPackageName())
                .setOsVersion(AllinSystemUtils.getSystemVersion())
                .setDeviceBrand(Build.BRAND)
                .setDeviceModel(AllinSystemUtils.getDeviceModel())
                .setSdkVersion(AllinSDKInternal.getInstance().getPluginVersion())
                .setDistributionChannels(AllinDataManager.getInstance().getPublishAppMarket())
                .setNetworkType(AllinSystemUtils.getNetWorkType())
                .setNetworkIsp(AllinSystemUtils.getNetWorkIsp())
                .setPublishAppMarket(AllinDataManager.getInstance().getPublishAppMarket())
                .setOverseaEnv(AllinDataManager.getInstance().isOverseaEnv())
                .setDynamicParamListener(key -> {
                    // Each callback looks its key up at call time, so session, user and server
                    // values stay current. "getGlobalId" returns the OAID, "getGameId" returns the
                    // SDK user ID, and any unknown key returns null.
                    String content = null;
                    switch (key) {
                        case "getAcceptLanguage":
                            content = AllinSystemUtils.getAcceptLanguage(true);
                            break;
                        case "getSessionId":
                            content = SessionManager.getInstance().getSessionId();
                            break;
                        case "getGlobalId":
                            content = AllinSystemUtils.getOaid();
                            break;
                        case "getGameId":
                            content = AllinDataManager.getInstance().getUserData().getSdkUserId();
                            break;
                        case "getDeviceId":
                            content = AllinSystemUtils.getDeviceID();
                            break;
                        case "getDeviceUA":
                            content = AllinSystemUtils.getUserAgent();
                            break;
                        case "getServerId":
                            content = AllinDataManager.getInstance().getGameData().serverId;
                            break;
                        default:
                            break;
                    }
                    return content;
                });

        return config;
    }
}
