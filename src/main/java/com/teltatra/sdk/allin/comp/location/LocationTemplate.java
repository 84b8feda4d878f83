/*
 * Finds the device's location, has the server turn it into address data, and reports every outcome
 * through BaseWrapperManager from a single shared instance. getLocationDetail reads the timeout
 * and checks or requests permission; getLocationInternal then registers a passive listener plus
 * GPS and network listeners and arms a timeout message. Fixes and the timeout meet in one Handler:
 * a provider fix is reported at once, a passive fix only after two quiet seconds, and the timeout
 * fails the request if neither arrives. Permission levels are kept in MMKV between calls to decide
 * whether to prompt again.
 */
package com.teltatra.sdk.allin.comp.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.teltatra.sdk.allin.comp.location.Constants.CODE_JSON_PARSE_FAILURE;
import static com.teltatra.sdk.allin.comp.location.Constants.CODE_LOCATION_FAILURE;
import static com.teltatra.sdk.allin.comp.location.Constants.CODE_NO_LOCATION_PROVIDER;
import static com.teltatra.sdk.allin.comp.location.Constants.CODE_NO_PERMISSION;
import static com.teltatra.sdk.allin.comp.location.Constants.CODE_SUCCESS;
import static com.teltatra.sdk.allin.comp.location.Constants.MSG_SEND_NORMAL_LOCATION;
import static com.teltatra.sdk.allin.comp.location.Constants.MSG_SEND_PASSIVE_LOCATION;
import static com.teltatra.sdk.allin.comp.location.Constants.MSG_SEND_TIMEOUT;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkUtil;
import com.teltatra.sdk.allin.common_comp.CommonCompTemplate;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.plugin.permission.AllinPermission;
import com.teltatra.sdk.allin.plugin.permission.PermissionUnit;
import com.teltatra.sdk.allin.plugin.permission.RequestParams;
import com.teltatra.sdk.allin.plugin.permission.callback.OnRequestPermissionCallback;
import com.teltatra.sdk.allin.plugin.permission.internal.entity.SinglePermissionResult;
import com.teltatra.sdk.allin.plugin.permission.internal.view.OnBehaviorListener;
import com.teltatra.sdk.allin.plugin.permission.internal.view.PermissionViewManager;
import com.teltatra.sdk.allin.plugin.permission.permissionx.callback.ForwardSettingsCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * description: sdk location manager
 */
public class LocationTemplate extends CommonCompTemplate {

    private static final String TAG = "LocationTemplate";
    private static final String FILE_NAME = "allin_location_info";
    /**
     * Holds checkPermission's most recent code: 1 fine, 0 coarse, -1 none.
     */
    private static final String KEY_LAST_LOCATION_GRANTED = "last_location_granted";
    /**
     * Holds mLocationType as it was when a fix reached handleLocationResult, so 0 means a fix was
     * once obtained with coarse permission only.
     */
    private static final String KEY_LOCATION_SUCCESS_TYPE = "location_type";

    private LocationTemplate() {
    }

    /**
     * The holder class delays creating the single instance until getInstance first runs, and class
     * initialization makes that creation happen once.
     */
    private static class InstanceImpl {
        private static final LocationTemplate mInstance = new LocationTemplate();
    }

    public static LocationTemplate getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * Assigned only once getInstance's caller passes the permission and network checks in
     * getLocationInternal; it stays null before then, hence the null checks in the handler and
     * senders.
     */
    private LocationManager mLocationManager;
    /**
     * Permission level of the current request, copied from checkPermission; -1 until the first
     * check, and returned as locationType on success.
     */
    private int mLocationType = -1;
    /**
     * Milliseconds before the timeout message fires; parseTimeout resets it to 5000 on each
     * request.
     */
    private long mLocationTimeout = 5 * 1000L;

    /**
     * A Handler built without a Looper binds to the Looper of the thread that creates this
     * instance, so all fix and timeout messages are handled one at a time on that thread.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The timeout only fires when no fix came first, because both senders remove it; it
            // reports failure and unregisters both listeners.
            if (msg.what == MSG_SEND_TIMEOUT) {
                Flog.d(TAG, "获取定位信息超时");
                callback(CODE_LOCATION_FAILURE, "获取定位信息超时", null);

                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(passiveLocationListener);
                    mLocationManager.removeUpdates(locationListener);
                }
                return true;
            } else if (msg.what == MSG_SEND_NORMAL_LOCATION) {
                // A provider fix wins over a passive one still waiting out its delay, so only one
                // result is reported.
                handler.removeMessages(MSG_SEND_PASSIVE_LOCATION);
            } else if (msg.what == MSG_SEND_PASSIVE_LOCATION) {
                // The passive fix outlasted its two-second delay, meaning no provider fix arrived;
                // stop the provider listener so none can report later.
                handler.removeMessages(MSG_SEND_NORMAL_LOCATION);
                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(locationListener);
                }
            }
            // Only fix messages carry a Location in obj; the timeout branch has already returned.
            if (msg.obj instanceof Location) {
                Location location = (Location) msg.obj;
                handleLocationResult(location);
                // Remembers the permission level this fix was obtained under; getLocationDetail
                // reads 0 here to locate coarse-only users without prompting.
                MMKVUtils.saveInt(FILE_NAME, KEY_LOCATION_SUCCESS_TYPE, mLocationType);
            }
            return true;
        }
    });

    /**
     * Fine permission locates at once; coarse alone locates at once only if stored type is 0,
     * otherwise fine is requested. Example: coarse granted, stored type -1 or 1, leads to the
     * permission request.
     */
    public void getLocationDetail(Map<String, Object> options) {
        parseTimeout(options);
        // The main activity serves all permission checks, dialogs and the later system service
        // lookup.
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        if (AllinPermission.isGranted(activity, ACCESS_FINE_LOCATION)) {
            getLocationInternal();
        } else if (AllinPermission.isGranted(activity, ACCESS_COARSE_LOCATION)) {
            int type = MMKVUtils.getInt(FILE_NAME, KEY_LOCATION_SUCCESS_TYPE, -1);
            if (type == 0) {
                getLocationInternal();
            } else {
                requestLocationPermission(activity);
            }
        } else {
            requestLocationPermission(activity);
        }
    }

    /**
     * Accepts a Long, Integer or numeric String under "timeout"; anything else keeps 5000 ms.
     * Example: "3000" gives 3000, while "3s" throws in parseLong and stays 5000.
     */
    private void parseTimeout(Map<String, Object> options) {
        // Reset first so a previous request's timeout does not carry over.
        mLocationTimeout = 5 * 1000L;
        if (options == null) {
            return;
        }
        Object timeoutObj = options.get("timeout");
        if (timeoutObj instanceof Long) {
            mLocationTimeout = (long) timeoutObj;
        } else if (timeoutObj instanceof Integer) {
            mLocationTimeout = (int) timeoutObj;
        } else if (timeoutObj instanceof String) {
            try {
                mLocationTimeout = Long.parseLong((String) timeoutObj);
            } catch (Exception e) {
                Flog.d(TAG, "timeout string to long exception:" + e);
            }
        }
    }

    /**
     * Only fine location is requested; each single-permission result decides between locating, the
     * settings guide, or a no-permission result.
     */
    private void requestLocationPermission(Activity activity) {
        PermissionUnit locationPermission = new PermissionUnit(ACCESS_FINE_LOCATION,
                "为了能启用游戏内功能，需要申请您的定位权限",
                "为了能启用游戏内的功能，需要您在设置页面开启精确定位的权限");
        AllinPermission.requestPermission(new RequestParams(activity)
                .permission(locationPermission)
                .setRequestPermissionCallback(new OnRequestPermissionCallback() {
                    @Override
                    public void onSinglePermission(SinglePermissionResult singlePermissionResult) {
                        super.onSinglePermission(singlePermissionResult);
                        if (singlePermissionResult.isGranted) {
                            // Fine granted: location can proceed directly.
                            if (ACCESS_FINE_LOCATION.equals(singlePermissionResult.permission)) {
                                getLocationInternal();
                            } else if (ACCESS_COARSE_LOCATION.equals(singlePermissionResult.permission)) {
                                //获取上一次的授权状态及上一次成功获取定位类型来判断
                                int lastState = MMKVUtils.getInt(FILE_NAME, KEY_LAST_LOCATION_GRANTED, -1);
                                int type = MMKVUtils.getInt(FILE_NAME, KEY_LOCATION_SUCCESS_TYPE, -1);
                                // Example: lastState 0 with type 1 or -1 shows the settings guide;
                                // lastState 1 or -1, or type 0, locates at once.
                                if (lastState == 0 && type != 0) {
                                    showGuideToSettings(activity);
                                } else {
                                    getLocationInternal();
                                }
                            } else {
                                // Any other granted permission name also goes to the settings
                                // guide.
                                showGuideToSettings(activity);
                            }
                        } else {
                            // Denial ends the request with CODE_NO_PERMISSION and no location
                            // attempt.
                            callback(CODE_NO_PERMISSION, "无权限，请同意定位权限后使用", null);
                        }
                    }
                }));
    }

    private void showGuideToSettings(Activity activity) {
        // Confirm and cancel both end in getLocationInternal, which rechecks permissions itself,
        // so the request goes on at whatever level is then held or fails with CODE_NO_PERMISSION.
        PermissionViewManager.getInstance().showGuideToSettingsView(activity, "为了能启用游戏内的功能，需要您在设置页面开启精确定位的权限", new OnBehaviorListener() {
            @Override
            public void onConfirm() {
                AllinPermission.forwardToSettings(activity, null, new ForwardSettingsCallback() {
                    @Override
                    public void onResult(List<String> grantedList, List<String> deniedList) {
                        // The granted and denied lists are not read; getLocationInternal reads the
                        // actual permission state.
                        getLocationInternal();
                    }
                });
            }

            @Override
            public void onCancel() {
                getLocationInternal();
            }
        });
    }

    /**
     * Must run the permission check first, since it sets mLocationType and the stored last-granted
     * code that later steps and the success result use.
     */
    private void getLocationInternal() {
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        // 检测权限
        if (checkPermission(activity) == -1) {
            callback(CODE_NO_PERMISSION, "无权限，请同意定位权限后使用", null);
            return;
        }
        // 确定可以请求定位之后在检测网络
        if (!NetworkUtil.hasNetwork(activity)) {
            callback(CODE_LOCATION_FAILURE, "无网络，客户端定位失败，请检查网络后重试", null);
            return;
        }

        // Looked up on every call and kept in the field so the handler and senders can unregister
        // listeners later.
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        String providerName;

        boolean isProviderEnabled = false;

        //0.被动定位
        if (mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            Flog.d(TAG, "被动定位");
            providerName = LocationManager.PASSIVE_PROVIDER;
            // Passive updates reuse fixes requested by others; registered with at least 1000 ms
            // and 1 metre between updates, and it does not set isProviderEnabled.
            mLocationManager.requestLocationUpdates(providerName, 1000, 1, passiveLocationListener);
        }

        //1.gps定位
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Flog.d(TAG, "gps定位");
            providerName = LocationManager.GPS_PROVIDER;
            // GPS and network share locationListener; the first fix from either wins because
            // sendMsgNormalLocation unregisters it.
            mLocationManager.requestLocationUpdates(providerName, 1000, 1, locationListener);
            isProviderEnabled = true;
        }

        //2.网络定位
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Flog.d(TAG, "网络定位");
            providerName = LocationManager.NETWORK_PROVIDER;
            mLocationManager.requestLocationUpdates(providerName, 1000, 1, locationListener);
            isProviderEnabled = true;
        }

        // The timeout is armed only when GPS or network is listening; passive alone counts as no
        // provider.
        if (isProviderEnabled) {
            //3.超时机制
            sendTimeoutMsg();
        } else {
            // Removes the passive listener registered above so a later passive fix cannot report
            // after this failure.
            mLocationManager.removeUpdates(passiveLocationListener);
            callback(CODE_NO_LOCATION_PROVIDER, "没有可用的定位模块，请检查是否打开gps", null);
        }
    }

    //精确返回 1
    //模糊返回 0
    //无权限返回 -1
    private int checkPermission(Activity activity) {
        int code = -1;
        if (AllinPermission.isGranted(activity, ACCESS_FINE_LOCATION)) {
            code = 1;
            Flog.d(TAG, "精确权限");
        } else if (AllinPermission.isGranted(activity, ACCESS_COARSE_LOCATION)) {
            code = 0;
            Flog.d(TAG, "模糊权限");
        } else {
            Flog.d(TAG, "无权限");
        }
        // Besides returning the code, stores it as the last granted state and as mLocationType,
        // which the handler saves on a fix and the success result reports.
        MMKVUtils.saveInt(FILE_NAME, KEY_LAST_LOCATION_GRANTED, code);
        mLocationType = code;
        return code;
    }

    @Override
    public String getName() {
        return "location";
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }

    @Override
    public void attachBaseContext(Context context, String compId) {

    }

    /**
     * Forwards every passive fix to sendMsgPassiveLocation.
     */
    private final LocationListener passiveLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sendMsgPassiveLocation(location);
        }

        @Override
        public void onLocationChanged(List<Location> locations) {
            // A batch of fixes is reduced to its first entry; an empty batch is ignored.
            if (!locations.isEmpty()) {
                Location location = locations.get(0);
                sendMsgPassiveLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onFlushComplete(int requestCode) {

        }
    };

    /**
     * Forwards GPS and network fixes to sendMsgNormalLocation.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sendMsgNormalLocation(location);
        }

        @Override
        public void onLocationChanged(List<Location> locations) {
            // Only the first entry of a non-empty batch is used.
            if (!locations.isEmpty()) {
                Location location = locations.get(0);
                sendMsgNormalLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onFlushComplete(int requestCode) {

        }
    };

    /**
     * Sends longitude and latitude to the game host; result 1 yields success with the server's
     * data object as address plus locationType, while any other result value is passed on as the
     * error code.
     */
    private void handleLocationResult(Location location) {
        Flog.d(TAG, String.format("定位方式：%s    纬度：%s    经度：%s", location.getProvider(), location.getLatitude(), location.getLongitude()));
        KwaiHttp.ins().create(RequestGetLocationInfo.class)
                .getLocationInfo(AllinHostConstant.getINS().getHostGame(), location.getLongitude(), location.getLatitude())
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject data) {
                        try {
                            int result = data.getInt("result");
                            if (result == 1) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("address", data.getJSONObject("data"));
                                // Read when the reply arrives, not when the fix was taken.
                                jsonObject.put("locationType", mLocationType);
                                callback(CODE_SUCCESS, "success", jsonObject);
                            } else {
                                callback(result, "服务端异常", null);
                            }
                        } catch (Exception e) {
                            Flog.d(TAG, "location json parsing exception:" + e);
                            callback(CODE_JSON_PARSE_FAILURE, "定位数据json解析失败", null);
                        }
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        // Network failures pass the library's own error code and message straight
                        // to the caller.
                        callback(e.getErrorCode(), e.getMessage(), null);
                    }
                });
    }

    private void sendMsgPassiveLocation(Location location) {
        Flog.d(TAG, "passiveLocationListener");
        // Cancelling the timeout means a passive fix alone can finish the request even if no
        // provider ever responds.
        removeTimeoutMsg();
        if (mLocationManager != null) {
            // Unregistering passive right away keeps at most one passive message queued per
            // request.
            mLocationManager.removeUpdates(passiveLocationListener);
        }
        Message msg = handler.obtainMessage(MSG_SEND_PASSIVE_LOCATION, location);
        //防止被动定位回调过快，导致业务层没有收到正常请求返回，缓两秒看看有没有正常的请求返回
        handler.sendMessageDelayed(msg, 2000);
    }

    private void sendMsgNormalLocation(Location location) {
        Flog.d(TAG, "locationListener");
        // A provider fix stops both listeners and drops any queued passive message, so it is
        // reported immediately and alone.
        removeTimeoutMsg();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(locationListener);
            mLocationManager.removeUpdates(passiveLocationListener);
        }
        handler.removeMessages(MSG_SEND_PASSIVE_LOCATION);
        Message msg = handler.obtainMessage(MSG_SEND_NORMAL_LOCATION, location);
        handler.sendMessage(msg);
    }

    private void sendTimeoutMsg() {
        Flog.d(TAG, "send timeout message delay " + mLocationTimeout);
        // Armed once per getLocationInternal call and cleared by the first fix of either kind.
        handler.sendEmptyMessageDelayed(MSG_SEND_TIMEOUT, mLocationTimeout);
    }

    private void removeTimeoutMsg() {
        Flog.d(TAG, "移除超时消息");
        handler.removeMessages(MSG_SEND_TIMEOUT);
    }

    /**
     * Every success and failure goes out through this one channel tagged commonComp and
     * getLocationDetail; resultJson is null on every failure.
     */
    private void callback(int code, String message, JSONObject resultJson) {
        BaseWrapperManager.getInstance().wrapperCallback("commonComp", "getLocationDetail", code, message, resultJson);
    }
}
