/*
 * Holds the base URLs the SDK calls, one per service, for the current region (mainland or oversea)
 * and environment. The singleton's constructor fills every host field with region defaults.
 * parseAllHost then works out the environment, picks a host table (the built-in one or a
 * properties file), and overwrites each field the table gives a non-empty value for. Getters
 * return these fields. getHost(String) and getHostByKey read the loaded table directly for keys
 * that have no field. setCurrentEnv only stores the choice; it takes effect at the next
 * parseAllHost.
 */
package com.teltatra.sdk.allin.core.allin;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.SharedDataManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AllinHostConstant {

    /**
     * Key for the chosen environment in the "all_config_channel" store. parseAllHost reads it and
     * setCurrentEnv writes it.
     */
    public static final String SP_KEY_ENV = "allin_current_env";

    public static final String ENV_ONLINE = "online";

    public static final String ENV_STAGING = "staging";

    public static final String ENV_SANDBOX = "sandbox";

    public static final String ENV_PRT = "prt";

    /**
     * Each KEY_ constant names an entry in a host table. parseAllHost copies each non-blank entry
     * into its matching field.
     */
    private static final String KEY_HOST = "host";

    private static final String KEY_HOST_PASSPORT = "host_passport";

    private static final String KEY_HOST_HIVE = "host_hive";

    private static final String KEY_HOST_H5 = "host_h5";

    private static final String KEY_HOST_PRIVACY = "host_privacy";

    private static final String KEY_HOST_PAY = "host_pay";

    // 聚合支付网关
    private static final String KEY_HOST_GATEWAY_PAY = "host_gateway_pay";

    private static final String KEY_HOST_KWAI_QUICK_LOGIN = "host_kwai_quick_login";

    private static final String KEY_HOST_BLACK_TAG_QUICK_LOGIN = "host_black_tag_quick_login";

    private static final String KEY_HOST_OAUTH = "host_oauth";

    private static final String KEY_HOST_WIKI = "host_wiki_res";

    private static final String KEY_HOST_WIKI_H5 = "host_wiki_h5";

    private static final String TAG = AllinHostConstant.class.getSimpleName();

    /**
     * Filled once by the constructor and never changed here.
     */
    private ArrayList<String> envList = new ArrayList<>();

    // 国内正服
    private static final String HOST_MAINLAND_ONLINE = "https://api.mainland.example";

    private static final String HOST_MAINLAND_PASSPORT_ONLINE = "https://passport.mainland.example";

    private static final String HOST_MAINLAND_HIVE_ONLINE = "https://hive.mainland.example";

    private static final String HOST_MAINLAND_H5_ONLINE = "https://h5.mainland.example";

    private static final String HOST_MAINLAND_PRIVACY_ONLINE = "https://privacy.mainland.example";

    private static final String HOST_MAINLAND_PAY_ONLINE = "https://pay.mainland.example";

    public static String HOST_PAY_GATEWAY_ONLINE = "https://pay-gateway.example";


    // 国际服
    private static final String HOST_OVERSEA_ONLINE = "https://api.oversea.example";

    private static final String HOST_OVERSEA_PASSPORT_ONLINE = "https://passport.oversea.example";

    private static final String HOST_OVERSEA_HIVE_ONLINE = HOST_OVERSEA_ONLINE;

    private static final String HOST_OVERSEA_H5_ONLINE = "https://h5.oversea.example";

    private static final String HOST_OVERSEA_PRIVACY_ONLINE = "https://privacy.oversea.example";

    private static final String HOST_OVERSEA_PAY_ONLINE = "https://pay.oversea.example";


    // oauth接口
    private static final String HOST_OAUTH_API_ONLINE = "https://oauth.example";

    // 快捷登录web页面
    private static final String HOST_QUICK_LOGIN_ONLINE = "https://quick-login.example";

    // 资讯
    public static String HOST_WIKI_ONLINE = "https://wiki-res.example";
    public static String HOST_H5_WIKI_ONLINE = "https://wiki-h5.example";

    /**
     * The first %s is the region tag and the second is the environment, so mainland and staging
     * give allin_teltatra_sdk_host_mainland_staging.properties.
     */
    private static final String HOST_PROPERTIES = "allin_teltatra_sdk_host_%s_%s.properties";

    private static final String HOST_MAINLAND_TAG = "mainland";
    private static final String HOST_OVERSEA_TAG = "oversea";

    /**
     * The empty initial values are replaced by the constructor. After that, a table that lacks a
     * key leaves that field at its region default instead of blanking it.
     */
    private String host = "";
    private String hostPassport = "";
    private String hostHive = "";
    private String hostH5 = "";
    private String hostPrivacy = "";
    private String hostPay = "";
    // 聚合支付网关
    private String hostGatewayPay = "";
    private String hostKwaiQuickLogin = "";
    private String hostBlackTagQuickLogin = "";
    private String hostOauth = "";
    private String hostWiki = "";

    private String h5Wiki = "";

    /**
     * The table last loaded. It is null until parseAllHost or getHostByKey loads one.
     * getHost(String) reads it without loading.
     */
    private Properties hostProperties;

    // 插件代码通过字节码插桩，用来获取host以及特殊域名，默认置为true
    private boolean insertBytecodeStatus = true;

    /**
     * Replaced in parseAllHost by the stored or configured environment. It also selects the
     * built-in table and the file name.
     */
    private String currentEnv = ENV_ONLINE;

    /**
     * Needs to run before the getters are relied on; until then they return the constructor
     * defaults. It is safe to call again: the built-in table is rebuilt from the current
     * currentEnv on each call.
     */
    public void parseAllHost(Map<String, Object> params) {
        try {
            // A value stored by setCurrentEnv wins. Otherwise the configured "env" value goes
            // through checkDefaultEnv. For example, with nothing stored and "release" configured,
            // currentEnv becomes "online".
            currentEnv = MMKVUtils.getString("all_config_channel", SP_KEY_ENV, checkDefaultEnv(AllinDataManager.getInstance().getPropertiesByKey("env", ENV_ONLINE)));
            SharedDataManager.getInstance().putData("allin_sdk_env", currentEnv);
            Flog.d(TAG, "parseAllHost cacheEnv:" + currentEnv);
            if (insertBytecodeStatus) {
                Flog.d(TAG, "使用插桩代码 获取 host");
                // Null when currentEnv names none of the four built-in tables. The first
                // getProperty below then throws NullPointerException, which the catch absorbs.
                // Every field keeps its previous value and "allin_sdk_host" is not published.
                hostProperties = getHostPropertiesByBytecode();
            } else {
                hostProperties = getHostProperties();
                if (hostProperties == null) {
                    Flog.d(TAG, "parseAllHost properties is null");
                    return;
                }
            }
            String tmpHost;

            // Values are trimmed, and a blank result counts as absent, so "   " keeps the default.
            tmpHost = hostProperties.getProperty(KEY_HOST, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                host = tmpHost;
            }
            // Only the main host is published to shared data. It is published even when the table
            // lacked it, in which case it is the constructor default.
            SharedDataManager.getInstance().putData("allin_sdk_host", host);

            tmpHost = hostProperties.getProperty(KEY_HOST_PASSPORT, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                hostPassport = tmpHost;
            }

            tmpHost = hostProperties.getProperty(KEY_HOST_HIVE, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                hostHive = tmpHost;
            }

            tmpHost = hostProperties.getProperty(KEY_HOST_H5, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                hostH5 = tmpHost;
            }

            tmpHost = hostProperties.getProperty(KEY_HOST_PRIVACY, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                hostPrivacy = tmpHost;
            }

            tmpHost = hostProperties.getProperty(KEY_HOST_PAY, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                hostPay = tmpHost;
            }

            tmpHost = hostProperties.getProperty(KEY_HOST_KWAI_QUICK_LOGIN, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                hostKwaiQuickLogin = tmpHost;
            }

            tmpHost = hostProperties.getProperty(KEY_HOST_BLACK_TAG_QUICK_LOGIN, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                hostBlackTagQuickLogin = tmpHost;
            }

            tmpHost = hostProperties.getProperty(KEY_HOST_OAUTH, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                hostOauth = tmpHost;
            }

            tmpHost = hostProperties.getProperty(KEY_HOST_GATEWAY_PAY, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                hostGatewayPay = tmpHost;
            }

            tmpHost = hostProperties.getProperty(KEY_HOST_WIKI, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                hostWiki = tmpHost;
            }

            tmpHost = hostProperties.getProperty(KEY_HOST_WIKI_H5, "").trim();
            if (!TextUtils.isEmpty(tmpHost)) {
                h5Wiki = tmpHost;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "online" and "sandbox" pass through unchanged. "release" maps to "online". Empty,
     * "staging", "prt" and any other value also become "online". This applies only to the
     * configured default, not to a value saved by setCurrentEnv.
     */
    private String checkDefaultEnv(String configValue) {
        if (TextUtils.isEmpty(configValue)) {
            return ENV_ONLINE;
        }
        if("release".equals(configValue)){
            configValue = ENV_ONLINE;
        }
        if (ENV_ONLINE.equals(configValue) || ENV_SANDBOX.equals(configValue)) {
            return configValue;
        } else {
            return ENV_ONLINE;
        }
    }
    /**
     * Static fields are initialized in textual order, and the constructor reads the non-final
     * statics HOST_PAY_GATEWAY_ONLINE, HOST_WIKI_ONLINE and HOST_H5_WIKI_ONLINE. This line
     * therefore has to stay below them, or those fields would be copied as null.
     */
    private static AllinHostConstant INS = new AllinHostConstant();

    public static AllinHostConstant getINS() {
        return INS;
    }

    private AllinHostConstant() {
        // Evaluated once, when the class first loads, so the region defaults are fixed for the
        // life of the process.
        boolean isOversea = AllinDataManager.getInstance().isOverseaEnv();
        host = isOversea ? HOST_OVERSEA_ONLINE : HOST_MAINLAND_ONLINE;
        hostPassport = isOversea ? HOST_OVERSEA_PASSPORT_ONLINE : HOST_MAINLAND_PASSPORT_ONLINE;
        hostHive = isOversea ? HOST_OVERSEA_HIVE_ONLINE : HOST_MAINLAND_HIVE_ONLINE;
        hostH5 = isOversea ? HOST_OVERSEA_H5_ONLINE : HOST_MAINLAND_H5_ONLINE;
        hostPrivacy = isOversea ? HOST_OVERSEA_PRIVACY_ONLINE : HOST_MAINLAND_PRIVACY_ONLINE;
        hostPay = isOversea ? HOST_OVERSEA_PAY_ONLINE : HOST_MAINLAND_PAY_ONLINE;
        // These services have a single default that is shared by both regions.
        hostGatewayPay = HOST_PAY_GATEWAY_ONLINE;
        hostKwaiQuickLogin = HOST_QUICK_LOGIN_ONLINE;
        hostBlackTagQuickLogin = HOST_QUICK_LOGIN_ONLINE;
        hostOauth = HOST_OAUTH_API_ONLINE;
        hostWiki = HOST_WIKI_ONLINE;
        h5Wiki = HOST_H5_WIKI_ONLINE;

        // Order of the list returned by getEnvList: online, staging, prt, sandbox.
        envList.add(ENV_ONLINE);
        envList.add(ENV_STAGING);
        envList.add(ENV_PRT);
        envList.add(ENV_SANDBOX);
    }

    public String getHost() {
        return host;
    }

    public String getHostPassport() {
        return hostPassport;
    }

    /**
     * Built from the current main host each call, so it follows any override from parseAllHost.
     */
    public String getHostGame() {
        return getHost() + "/game";
    }

    public String getHostApp() {
        return getHost() + "/app";
    }

    /**
     * Returns the raw, untrimmed table value, or "" when the key is empty, the key is missing, or
     * no table is loaded yet. Unlike getHostByKey, it never triggers a file load.
     */
    public String getHost(String key) {
        if (hostProperties == null || TextUtils.isEmpty(key)) {
            return "";
        }
        return hostProperties.getProperty(key, "");
    }

    public String getHostHive() {
        return hostHive;
    }

    public String getHostH5() {
        return hostH5;
    }

    public String getHostKwaiQuickLogin() {
        return hostKwaiQuickLogin;
    }

    public String getHostBlackTagQuickLogin() {
        return hostBlackTagQuickLogin;
    }

    public String getHostOauth() {
        return hostOauth;
    }

    public String getHostWiki() {
        return hostWiki;
    }

    public String getH5Wiki() {
        return h5Wiki;
    }

    public String getHostPrivacy() {
        return hostPrivacy;
    }

    public String getHostPay() {
        return hostPay;
    }

    public String getHostGatewayPay() {
        return hostGatewayPay;
    }

    /**
     * Goes through getHostProperties, so it returns the loaded table or tries the properties file.
     * The value is trimmed, and a blank value gives "".
     */
    public String getHostByKey(String key) {
        if (getHostProperties() == null) {
            Flog.d(TAG, "getHostByKey properties is null");
            return "";
        }
        String tmpHost = getHostProperties().getProperty(key, "").trim();
        if (!TextUtils.isEmpty(tmpHost)) {
            return tmpHost;
        }
        return "";
    }

    /**
     * Same lookup as the one-argument form, but returns defaultValue both when no table can be
     * loaded and when the entry is blank.
     */
    public String getHostByKey(String key, String defaultValue) {
        if (getHostProperties() == null) {
            Flog.d(TAG, "getHostByKey properties is null");
            return defaultValue;
        }
        String tmpHost = getHostProperties().getProperty(key, "").trim();
        if (!TextUtils.isEmpty(tmpHost)) {
            return tmpHost;
        }
        return defaultValue;
    }

    /**
     * Caches the first non-null result, so switching env later does not reload the file. A null
     * result is not cached, so the next call tries again. With oversea and sandbox the path is
     * "allinsdk/allin_teltatra_sdk_host_oversea_sandbox.properties".
     */
    private Properties getHostProperties() {
        if (hostProperties != null) {
            return hostProperties;
        }

        // 获取当前国内or海外
        String env = AllinDataManager.getInstance().isOverseaEnv() ? HOST_OVERSEA_TAG : HOST_MAINLAND_TAG;
        String path = AllinPluginInfo.ROOT_PATH + File.separator + String.format(HOST_PROPERTIES, env, currentEnv);

        hostProperties = AppUtils.getProperties(AllinBaseManager.getInstance().getContext(), path);
        return hostProperties;
    }

    /**
     * Returns the list itself rather than a copy, so changes made by callers are visible here.
     */
    public List<String> getEnvList() {
        return envList;
    }

    public String getCurrentEnv() {
        return currentEnv;
    }

    /**
     * Only persists the choice; the host fields are unchanged until parseAllHost runs again and
     * reads this stored value back.
     */
    public void setCurrentEnv(String currentEnv) {
        this.currentEnv = currentEnv;
        MMKVUtils.saveString("all_config_channel", SP_KEY_ENV, this.currentEnv);
    }

    /**
     * Builds all four environment tables on each call and returns the one keyed by currentEnv, or
     * null for any other name.
     */
    private Properties getHostPropertiesByBytecode() {
        Map<String, Properties> properties = new HashMap<>();
        // prt
        Properties prt = new Properties();
        // The prt and sandbox tables have no oauth, quick-login or gateway-pay keys, so those
        // fields keep their constructor defaults. For example, in sandbox hostOauth stays
        // HOST_OAUTH_API_ONLINE.
        prt.put("host_privacy", "https://api.sandbox.example");
        prt.put("host_wiki_res", "https://wiki-res.prt.example");
        prt.put("host_h5", "https://api.sandbox.example");
        prt.put("host", "https://api.sandbox.example");
        prt.put("host_passport", "https://passport.sandbox.example");
        prt.put("host_pay", "https://pay.sandbox.example");
        prt.put("host_wiki_h5", "https://wiki-h5.prt.example");
        prt.put("host_hive", "https://hive.sandbox.example");
        // No field holds api_host_ipv6; it can be read only through getHost(String) or
        // getHostByKey.
        prt.put("api_host_ipv6", "https://ipv6.prt.example");
        properties.put("prt", prt);

        // sandbox
        Properties sandbox = new Properties();
        sandbox.put("host_privacy", "https://api.sandbox.example");
        sandbox.put("host_wiki_res", "https://wiki-res.sandbox.example");
        sandbox.put("host_h5", "https://api.sandbox.example");
        sandbox.put("host", "https://api.sandbox.example");
        sandbox.put("host_passport", "https://passport.sandbox.example");
        sandbox.put("host_pay", "https://pay.sandbox.example");
        sandbox.put("host_hive", "https://hive.sandbox.example");
        sandbox.put("host_wiki_h5", "https://wiki-h5.sandbox.example");
        properties.put("sandbox", sandbox);

        // online
        Properties online = new Properties();
        online.put("host_oauth", "https://oauth.example");
        online.put("host_wiki_res", "https://wiki-res.example");
        online.put("host_pay", "https://pay.online.example");
        online.put("host_black_tag_quick_login", "https://quick-login.example");
        online.put("host_kwai_quick_login", "https://quick-login.example");
        online.put("host_wiki_h5", "https://wiki-h5.example");
        online.put("host_gateway_pay", "https://pay-gateway.example");
        online.put("host_privacy", "https://api.online.example");
        online.put("host_h5", "https://api.online.example");
        online.put("host", "https://api.online.example");
        online.put("host_passport", "https://passport.mainland.example");
        online.put("host_hive", "https://hive.online.example");
        online.put("api_host_ipv6", "https://ipv6.online.example");
        properties.put("online", online);

        // staging
        Properties staging = new Properties();
        staging.put("host_oauth", "https://oauth.staging.example");
        staging.put("host_wiki_res", "https://wiki-res.staging.example");
        staging.put("host_pay", "https://pay.staging.example");
        staging.put("host_black_tag_quick_login", "https://black-tag-login.staging.example");
        staging.put("host_kwai_quick_login", "https://quick-login.staging.example");
        staging.put("host_wiki_h5", "https://wiki-h5.staging.example");
        staging.put("host_gateway_pay", "https://pay-gateway.staging.example");
        staging.put("host_privacy", "https://api.staging.example");
        staging.put("host_h5", "https://api.staging.example");
        staging.put("host", "https://api.staging.example");
        staging.put("host_passport", "https://passport.staging.example");
        staging.put("host_hive", "https://hive.staging.example");
        staging.put("api_host_ipv6", "https://ipv6.staging.example");
        properties.put("staging", staging);

        // Returns the same Properties object the switch on currentEnv selected, which parseAllHost
        // stores in hostProperties.
        return properties.get(currentEnv);
    }
}
