/*
 * Fetches the app's global options from the game host, stores the full response in MMKV, and
 * answers feature switches and settings by re-reading that stored JSON on every call.
 * requestGlobalOptions starts the fetch in the main process only. performRequestGlobalOptions
 * either waits for the network or sends the request, and each network wait or failure leads
 * through scheduleRetry to another attempt with a higher count, up to MAX_RETRY_COUNT. A response
 * with result 1 is saved, may trigger log reporting through LogReportManager, and posts the
 * global_options_received event; the getters fall back to their defaults when nothing valid is
 * stored.
 */
package com.teltatra.sdk.allin.core.allin.option;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.utils.ApkUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkState.NetworkStateManager;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.log.AllinLogManager;
import com.teltatra.sdk.allin.core.allin.log.LogReportManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ConfigTask {

    public static final String PF_KEY_GLOBAL_CONFIG = "KEY_GLOBAL_CONFIG";

    private static final String TAG = "ConfigTask";
    /**
     * Retries after the first attempt: counts 0 to 10 allow at most 11 attempts, and a failure at
     * count 10 gives up.
     */
    private static final int MAX_RETRY_COUNT = 10;
    /**
     * Becomes true once a successful response has posted its event and is never reset.
     */
    private static AtomicBoolean hasPostOptions = new AtomicBoolean(false);


    /**
     * Other processes log and return, so only the main process fetches and saves the options.
     */
    public static void requestGlobalOptions() {
        //只在主进程中执行
        if (!ApkUtil.isMainProcess(AllinBaseManager.getInstance().getApplication())) {
            Flog.e(TAG, "only call requestGlobalOptions in main process");
            return;
        }
        performRequestGlobalOptions(0);
    }

    /**
     * retryCount is how many earlier attempts led here. Without network no request is sent; a
     * listener waits for connectivity and then schedules the next count with no delay. Example:
     * offline at count 2, the network returns, and count 3 runs with a delay of 0.
     */
    private static void performRequestGlobalOptions(final int retryCount) {
        if (!NetworkUtil.hasNetwork(AllinBaseManager.getInstance().getApplication())) {
            NetworkStateManager.getInstance().addNetworkChangeListener(new NetworkStateManager.NetworkStateChangeListener() {
                @Override
                public void onNetworkStateChange() {
                    // Changes that still leave no network keep the listener registered; the first
                    // change with network removes it, so one wait schedules at most one retry.
                    if (NetworkUtil.hasNetwork(AllinBaseManager.getInstance().getApplication())) {
                        NetworkStateManager.getInstance().removeNetworkChangeListener(this);
                        if (retryCount < MAX_RETRY_COUNT) {
                            Flog.d(TAG, "Retrying in network recovery (Attempt " + (retryCount + 1) + ")");
                            scheduleRetry(retryCount + 1, 0);
                        } else {
                            Flog.i(TAG, "Max retry attempts reached, giving up.");
                        }
                    }
                }
            });
            return;
        }
        KwaiHttp.ins().create(GlobalOptionsRequest.class)
                .requestGlobalOptions(AllinHostConstant.getINS().getHostGame(), AllinDataManager.getInstance().getAppId())
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject data) {
                        Flog.i(TAG, "request options response:" + data);
                        // Any other result value is neither saved nor retried, and the event is
                        // not posted.
                        if (data.optInt("result") == 1) {
                            //保存
                            saveOptionData(data);
                            //未接入log插件时，由此处理log上报
                            if (!AllinLogManager.getInstance().hasLogPlugin()) {
                                handleUploadLog(data);
                            }
                            // The event is posted before the flag is set, so a caller that sees
                            // hasPostOptionsEvent true knows the event has already gone out.
                            KwaiEventBus.buildEvent().setTag("global_options_received").post();
                            hasPostOptions.set(true);
                        }
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        Flog.i(TAG, "request options failure:" + e.getErrorCode()
                                + " " + e.getMessage());

                        // Failed requests retry after 3000 ms, so ten failed retries add about 30
                        // seconds of waiting on top of request time.
                        if (retryCount < MAX_RETRY_COUNT) {
                            Flog.d(TAG, "Retrying in 3 seconds (Attempt " + (retryCount + 1) + ")");
                            scheduleRetry(retryCount + 1, 3000);
                        } else {
                            Flog.i(TAG, "Max retry attempts reached, giving up.");
                        }
                    }
                });
    }

    /**
     * Every retry, whether from a network wait or a failure, goes through
     * ThreadUtil.executeUIDelay with the given delay in milliseconds.
     */
    private static void scheduleRetry(int retryCount, long delay) {
        ThreadUtil.executeUIDelay(() -> performRequestGlobalOptions(retryCount), delay);
    }

    /**
     * Stores the whole response, result field included, so every getter reads its keys from the
     * top level of that response.
     */
    private static void saveOptionData(JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            MMKVUtils.saveString("allin_sdk_config_options", PF_KEY_GLOBAL_CONFIG, data.toString());
        } catch (Exception e) {
            Flog.e(TAG, "saveOptionData exception:" + e.getMessage());
        }
    }

    public static boolean hasPostOptionsEvent() {
        return hasPostOptions.get();
    }

    /**
     * Only an object nested as upload_log inside upload_log reaches reportLog. Example:
     * {"upload_log":{"upload_log":{"need_upload":true}}} passes the innermost object, while a
     * single level is ignored. A field of the wrong type throws and is only printed.
     */
    private static void handleUploadLog(JSONObject data) {
        try {
            if (data.has("upload_log")) {
                JSONObject jsonObject = data.getJSONObject("upload_log");
                if (jsonObject.has("upload_log")) {
                    jsonObject = jsonObject.getJSONObject("upload_log");
                    LogReportManager.reportLog(jsonObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored string, or {} when none was saved; that default parses to an empty object
     * rather than null.
     */
    public static String getGlobalOptions() {
        return MMKVUtils.getMMKV("allin_sdk_config_options").getString(PF_KEY_GLOBAL_CONFIG, "{}");
    }

    /**
     * Gives false when no config parses or the key is absent.
     */
    public static boolean getAccountDeleteSwitch() {
        try {
            JSONObject configJsonObject = getConfigAsJsonObject();
            if (configJsonObject != null) {
                return configJsonObject.optBoolean("account_delete_switch");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public static boolean isCouponEnable() {
        JSONObject configJsonObject = getConfigAsJsonObject();
        if (configJsonObject != null) {
            return configJsonObject.optBoolean("coupon_switch", false);
        }
        return false;
    }

    public static boolean isFeedBackEnable() {
        JSONObject configJsonObject = getConfigAsJsonObject();
        if (configJsonObject != null) {
            return configJsonObject.optBoolean("feedback_enable", false);
        }
        return false;
    }

    /**
     * optString without a default returns an empty string for an absent key, the same as the
     * no-config result.
     */
    public static String getCustomServiceIMUrl() {
        JSONObject configJsonObject = getConfigAsJsonObject();
        if (configJsonObject != null) {
            return configJsonObject.optString("customer_service_im_url");
        }
        return "";
    }

    public static boolean getEmailBindSwitch() {
        try {
            JSONObject configJsonObject = getConfigAsJsonObject();
            if (configJsonObject != null) {
                return configJsonObject.optBoolean("email_bind_switch");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getFeedbackUrl() {
        JSONObject configJsonObject = getConfigAsJsonObject();
        if (configJsonObject != null) {
            return configJsonObject.optString("customer_feedback_url");
        }
        return "";
    }

    /**
     * Parses the stored options on each call; an empty string or invalid JSON yields null, which
     * every getter turns into its default.
     */
    private static JSONObject getConfigAsJsonObject() {
        String config = getGlobalOptions();
        if (!TextUtils.isEmpty(config)) {
            try {
                return new JSONObject(config);
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
            }
        }
        return null;
    }

    public static String getConfigAsJSONString() {
        JSONObject jsonObject = getConfigAsJsonObject();
        if (jsonObject != null) {
            return jsonObject.toString();
        }
        return "";
    }

    /**
     * Defaults to true when no config parses or the key is absent, because the fallback is 1; only
     * a value other than 1, such as 0, gives false.
     */
    public static boolean isPayUserKSUnified() {

        JSONObject configAsJsonObject = getConfigAsJsonObject();
        if (configAsJsonObject == null) {
            return true;
        }
        int isPayUserKSUnified = configAsJsonObject.optInt("allin_pay_use_ks_unified", 1);
        return 1 == isPayUserKSUnified ? true : false;
    }

    /**
     * Returns the raw value as org.json holds it, such as a String, Number, Boolean, JSONObject,
     * JSONArray or JSONObject.NULL, or null when the key is absent or no config parses.
     */
    public static Object getConfigByKey(String key){
        JSONObject configJsonObject = getConfigAsJsonObject();
        if (configJsonObject == null) {
            return null;
        }
        return configJsonObject.opt(key);
    }

    /**
     * 获取隐私保护开关，默认值为true
     */
    public static boolean getPrivacySWitch() {
        // An empty config, including the {} default, keeps the switch on; once any config is
        // stored, a missing privacy_remind reads as false. Example: a stored {"result":1} has
        // length 1, so the method returns false.
        try {
            JSONObject configJsonObject = getConfigAsJsonObject();
            if (configJsonObject != null && configJsonObject.length() != 0) {
                return configJsonObject.optBoolean("privacy_remind");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 通用的取布尔值的方法
     */
    public static boolean getCommonSwitch(String field, boolean dfValue) {
        // dfValue is returned when no config parses or the field is absent; optBoolean also
        // accepts the strings true and false.
        try {
            JSONObject configJsonObject = getConfigAsJsonObject();
            if (configJsonObject != null) {
                return configJsonObject.optBoolean(field, dfValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dfValue;
    }

    /**
     * 通用的取String的方法
     */
    public static String getCommonStr(String field, String dfValue) {
        try {
            JSONObject configJsonObject = getConfigAsJsonObject();
            if (configJsonObject != null) {
                return configJsonObject.optString(field, dfValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dfValue;
    }

    /**
     * 通用的取int的方法
     */
    public static int getCommonInt(String field, int dfValue) {
        // optInt also converts numeric strings and truncates doubles, so a stored 2.9 reads as 2.
        try {
            JSONObject configJsonObject = getConfigAsJsonObject();
            if (configJsonObject != null) {
                return configJsonObject.optInt(field, dfValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dfValue;
    }

    /**
     * 通用的取JSONObject类型字段方法
     */
    private static JSONObject getCommonJsonObject(String field, JSONObject dfValue) {
        // A field that is present but not an object yields null, not dfValue; only an absent field
        // returns dfValue. Example: "x":"abc" returns null.
        try {
            JSONObject configJsonObject = getConfigAsJsonObject();
            if (configJsonObject != null) {
                return configJsonObject.has(field) ? configJsonObject.optJSONObject(field) : dfValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dfValue;
    }

    /**
     * 通用的取double类型字段的方法
     */
    private static double getCommonDouble(String field, double dfValue) {
        // Values that are neither numbers nor numeric strings fall back to dfValue.
        try {
            JSONObject configJsonObject = getConfigAsJsonObject();
            if (configJsonObject != null) {
                return configJsonObject.optDouble(field, dfValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dfValue;
    }

    /**
     * 通用的取long类型字段的方法
     */
    private static long getCommonLong(String field, long dfValue) {
        // Follows the same fallback rules as the other getters, applied through optLong.
        try {
            JSONObject configJsonObject = getConfigAsJsonObject();
            if (configJsonObject != null) {
                return configJsonObject.optLong(field, dfValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dfValue;
    }
}
