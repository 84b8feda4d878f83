/*
 * Supplies SDK build information as JSON: a channel section, a common section and a plugins array.
 * getAllPluginsInfo loads it once into a static cache, either by parsing an embedded string or
 * from a bundled asset file under ROOT_PATH. The other getters read sections from that cached
 * object.
 */
package com.teltatra.sdk.allin.core.allin;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.utils.AppUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllinPluginInfo {

    private static final String TAG = AllinPluginInfo.class.getSimpleName();

    // 所有sdk插件信息文件
    public static final String FILE_NAME_PLUGINS_INFO = "allin_teltatra_sdk_plugins_info.json";
    /**
     * Asset folder shared with AllinHostConstant, which builds its host file paths under it.
     */
    public static final String ROOT_PATH = "allinsdk";

    private static JSONObject sPluginInfoJSONObj;

    /**
     * When true, the embedded JSON is used and the asset file is never read.
     */
    private static boolean insertBytecodeStatus = true;

    /**
     * The result is cached only when non-null. With no context yet, or a failed parse, it returns
     * null and the next call tries again. The other getters dereference this result, so they need
     * a context set first.
     */
    public static JSONObject getAllPluginsInfo() {
        if (sPluginInfoJSONObj == null) {

            Context context = AllinBaseManager.getInstance().getContext();
            if (context != null) {
                if (insertBytecodeStatus) {
                    Flog.d(TAG, "使用插桩代码 获取 pluginInfo");
                    sPluginInfoJSONObj = parsePluginByBytecode();
                } else {
                    String filepath = ROOT_PATH + File.separator + FILE_NAME_PLUGINS_INFO;
                    sPluginInfoJSONObj = AppUtils.parsePlugin(context, filepath);
                }
                Flog.d(TAG, "sPluginInfoJSONObj: " + sPluginInfoJSONObj);
            }
        }
        return sPluginInfoJSONObj;
    }

    public static JSONObject getCommonInfo() {
        // A missing or non-object "common" gives a fresh empty object instead of null.
        JSONObject commonJSONObj = getAllPluginsInfo().optJSONObject("common");
        return commonJSONObj == null ? new JSONObject() : commonJSONObj;
    }

    public static JSONObject getChannelInfo() {
        JSONObject channelJSONObj = getAllPluginsInfo().optJSONObject("channel");
        return channelJSONObj == null ? new JSONObject() : channelJSONObj;
    }

    /**
     * Linear scan that returns the first entry whose plugin_id equals pluginId. A null pluginId
     * never matches and yields null. optString gives "" for an entry without plugin_id, so such
     * entries match only "".
     */
    public static JSONObject getPluginInfo(String pluginId) {
        JSONArray pluginJSONArr = getAllPluginsInfo().optJSONArray("plugins");
        if (null != pluginJSONArr && pluginJSONArr.length() > 0) {
            for (int i = 0; i < pluginJSONArr.length(); i++) {
                JSONObject infoObject = pluginJSONArr.optJSONObject(i);
                if (infoObject != null && infoObject.optString("plugin_id").equals(pluginId)) {
                    return infoObject;
                }
            }
        }
        return null;
    }

    /**
     * Never null: a missing array gives a new empty JSONArray.
     */
    public static JSONArray getPluginInfoArray() {
        JSONArray pluginJSONArr =  getAllPluginsInfo().optJSONArray("plugins");
        return pluginJSONArr == null ? new JSONArray() : pluginJSONArr;
    }

    /**
     * On a parse error this logs and returns null, which getAllPluginsInfo then does not cache.
     */
    private static JSONObject parsePluginByBytecode() {
        String str = "{\"channel\":{\"channel_id\":\"xiaomi\",\"third_party_version\":\"3.4.5\",\"version\":\"3.6.0\"},\"common\":{\"version\":\"3.6.30\"},\"plugins\":[{\"plugin_id\":\"android-hotfix\",\"third_party_version\":\"3.6.20\",\"version\":\"3.6.20\"},{\"plugin_id\":\"android-keep-alive\",\"third_party_version\":\"3.6.0\",\"version\":\"3.6.0\"},{\"plugin_id\":\"android-qrcode\",\"third_party_version\":\"3.5.3\",\"version\":\"3.6.30\"},{\"plugin_id\":\"location\",\"third_party_version\":\"3.6.0\",\"version\":\"3.6.0\"},{\"plugin_id\":\"android-wiki-gamewikic5\",\"third_party_version\":\"3.6.0\",\"version\":\"3.6.0\"},{\"plugin_id\":\"hotfix-so\",\"third_party_version\":\"3.6.0\",\"version\":\"3.6.0\"},{\"plugin_id\":\"push\",\"third_party_version\":\"3.13.1\",\"version\":\"3.6.0\"},{\"plugin_id\":\"share\",\"third_party_version\":\"3.6.0\",\"version\":\"3.6.0\"},{\"plugin_id\":\"android-common-uploader\",\"third_party_version\":\"3.6.0\",\"version\":\"3.6.0\"},{\"plugin_id\":\"thinkingdata\",\"third_party_version\":\"2.8.5-ks\",\"version\":\"3.6.01\"},{\"plugin_id\":\"crashsight\",\"third_party_version\":\"4.2.14\",\"version\":\"3.6.0\"}]}";
        JSONObject object = null;
        try {
            object = new JSONObject(str);
        } catch (JSONException e) {
            Flog.d(TAG, e.getMessage());
        }
        return object;
    }
}
