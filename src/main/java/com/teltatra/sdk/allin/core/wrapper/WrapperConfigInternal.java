/*
 * Turns plugin descriptors into an ordered map from module name to one merged module JSON object.
 * getWrapperConfig gets the descriptor object from the fixed table built by
 * getPluginConfigByBytecode, or from AppUtils.getPluginConfig when insertBytecodeStatus is false.
 * It then drops entries without a usable module_name and folds entries that share a module name
 * into one. The class is a lazily created singleton reached through getInstance, so every caller
 * shares insertBytecodeStatus. getConfig separately loads the developer properties file and does
 * not feed into the wrapper map.
 */
package com.teltatra.sdk.allin.core.wrapper;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.utils.AppUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc:  Wrapper 配置解析
 * </pre>
 *
 */
public class WrapperConfigInternal {

    /**
     * Chooses the descriptor source in getWrapperConfig: true reads the in-code table, and false
     * reads through AppUtils.getPluginConfig with the given context. It starts as true.
     */
    private boolean insertBytecodeStatus = true;

    /**
     * Private so that the only instance is the one held by InstanceImpl.
     */
    private WrapperConfigInternal() {

    }

    /**
     * Returns the same instance on every call; it is created the first time InstanceImpl is
     * touched.
     */
    public static WrapperConfigInternal getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * Holder class: the JVM initialises it once, on first access, which gives lazy and thread-safe
     * creation without explicit locking.
     */
    private static class InstanceImpl {
        private static final WrapperConfigInternal mInstance = new WrapperConfigInternal();
    }

    /**
     * Loads allin_developer_config.properties through AppUtils; the result is whatever that helper
     * returns and is not cached here.
     */
    public Properties getConfig(final Context context) {
        return AppUtils.getProperties(context, "allin_developer_config.properties");
    }


    /**
     * 获取包装器配置
     */
    public LinkedHashMap<String, JSONObject> getWrapperConfig(final Context context) {
        // Builds the module map in one pass over the descriptor's keys. Each value must be a JSON
        // object with a non-empty module_name; anything else is logged and skipped. The first
        // module seen for a name fixes its position in the map and, if it has one, its
        // module_priority. Later modules with the same name inherit that priority, append the
        // stored sdk_list entries to their own, and then replace the stored object. The
        // descriptor's own JSON objects are changed in place by this merge.
        JSONObject plugin_json;
        if (insertBytecodeStatus) {
            Flog.d("WrapperConfigInternal", "使用插桩代码 获取 PluginConfig");
            plugin_json = getPluginConfigByBytecode();
        } else {
            plugin_json = AppUtils.getPluginConfig(context);
        }
        Flog.d("getWrapperConfig", "assets plugin:" + plugin_json);

        // A LinkedHashMap keeps modules in the order their names first appear; put on an existing
        // key replaces the value but keeps its position.
        LinkedHashMap<String, JSONObject> wrappers = new LinkedHashMap<>();
        Iterator<String> childKeys = plugin_json.keys();
        while (childKeys.hasNext()) {
            String key = childKeys.next();

            // 单个plugin的配置信息
            JSONObject module = plugin_json.optJSONObject(key);

            // 对 module 的合法性进行检测
            if (null == module || !module.has("module_name")) {
                // optJSONObject yields null both for a value that is not an object and for a
                // missing one, so both cases end here, and the whole descriptor is logged.
                Flog.e("getWrapperConfig", "plz check plugin_json file:" + plugin_json);
                continue;
            }

            // 获取模块名
            String module_name = module.optString("module_name");
            // has() also accepts a module_name that is present but empty, so emptiness is checked
            // separately and such modules are skipped as well.
            if (TextUtils.isEmpty(module_name)) {
                Flog.e("getWrapperConfig", "plz check plugin_json file:" + module);
                continue;
            }

            // 存在重复的模块信息
            if (wrappers.containsKey(module_name)) {
                // 老的模块信息
                JSONObject old_module = wrappers.get(module_name);
                // 老的模块信息不存在时直接覆盖
                if (null == old_module) {
                    // With no stored object to merge from, the new module is stored as it is.
                    wrappers.put(module_name, module);
                    continue;
                }

                // 沿用老模块的优先级
                if (old_module.has("module_priority")) {
                    // The stored priority overwrites any module_priority the new module has, so
                    // the first module seen for a name decides the priority for all later ones. If
                    // the stored module has none, the new module keeps its own.
                    try {
                        module.put("module_priority", old_module
                                .optInt("module_priority"));
                    } catch (JSONException e) {
                        Flog.e("getWrapperConfig", "JSONException e:" + e.getMessage());
                    }
                }

                // 信息合并
                JSONArray old_sdk_list = old_module.optJSONArray("sdk_list");
                JSONArray new_sdk_list = module.optJSONArray("sdk_list");
                // Merging happens only when both modules have an sdk_list array. If either lacks
                // one, the new module replaces the stored one with its own list unchanged.
                if (null != old_sdk_list && null != new_sdk_list) {
                    // Old entries are appended after the new ones. Example: a stored commonComp
                    // with [log], followed by one with [mock], gives [mock, log]; a third with
                    // [gateway] then gives [gateway, mock, log].
                    for (int i = 0; i < old_sdk_list.length(); i++) {
                        Object obj = old_sdk_list.opt(i);
                        new_sdk_list.put(obj);
                    }
                }

                // 覆盖
                wrappers.put(module_name, module);
            } else {
                // First module for this name: it is stored unmodified, and its position in the map
                // is fixed here.
                wrappers.put(module_name, module);
            }
        }
        // An empty result is only logged; callers still receive the empty map rather than null.
        if (wrappers.isEmpty()) {
            Flog.e("getWrapperConfig", "plz check plugin_json file:" + plugin_json);
        }
        return wrappers;
    }

    /**
     * Callback shape for handing over a finished module map; this class itself never invokes it.
     */
    public interface OnWrapperConfigCallback {
        void callback(final LinkedHashMap<String, JSONObject> map);
    }

    /**
     * 手动通过代码方式组装 PluginConfig
     */
    private JSONObject getPluginConfigByBytecode() {
        // Each key is a descriptor file name. Each value holds module_class_name, module_name and
        // an sdk_list of plugin entries, and some entries also carry tracking_type or
        // module_priority. Several keys share the module_name commonComp or tracking, and
        // getWrapperConfig merges each of those groups into one module.
        JSONObject plugin_json = new JSONObject();
        try {
            Flog.d("BaseWrapperManager", "---------插桩代码 开始组装plugin json-------");
            plugin_json.put("allin_plugin_advert_attribution.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.core.wrapper.track.TrackingWrapper\",\"sdk_list\":[{\"sdk_id\":\"attribution\",\"plugin_class_name\":\"com.teltatra.sdk.allin.advert.attribution.AdvertAttribution\",\"tracking_type\":2}],\"module_name\":\"tracking\"}"));
            plugin_json.put("allin_plugin_qrcode_impl.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.qrcode.QRCodeWrapper\",\"sdk_list\":[{\"sdk_id\":\"qrcode-impl\",\"plugin_class_name\":\"com.teltatra.sdk.allin.qrcode.impl.QRCodeImpl\"}],\"module_name\":\"qrcode\"}"));
            plugin_json.put("allin_plugin_commonComp_log.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.common_comp.CommonCompWrapper\",\"sdk_list\":[{\"sdk_id\":\"comp-log\",\"plugin_class_name\":\"com.teltatra.sdk.allin.comp.log.CompLog\"}],\"module_name\":\"commonComp\"}"));
            plugin_json.put("allin_plugin_commonComp_toolsMock.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.common_comp.CommonCompWrapper\",\"sdk_list\":[{\"sdk_id\":\"commonComp_tools_mock\",\"plugin_class_name\":\"com.teltatra.sdk.allin.comp.tools_mock.ToolsMockTemplate\"}],\"module_name\":\"commonComp\"}"));
            plugin_json.put("allin_plugin_hotfix_tinker.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.hotfix.HotfixWrapper\",\"sdk_list\":[{\"sdk_id\":\"hotfix-tinker\",\"plugin_class_name\":\"com.teltatra.sdk.allin.hotfix.HotfixTempImpl\"}],\"module_name\":\"hotfix\"}"));
            plugin_json.put("allin_plugin_commonComp_gamenotice.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.common_comp.CommonCompWrapper\",\"sdk_list\":[{\"sdk_id\":\"commonComp_gameNotice\",\"plugin_class_name\":\"com.teltatra.sdk.allin.comp.game_notice.GameNotice\"}],\"module_name\":\"commonComp\"}"));
            plugin_json.put("allin_plugin_commonComp_quick_jump.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.common_comp.CommonCompWrapper\",\"sdk_list\":[{\"sdk_id\":\"quick-jump\",\"plugin_class_name\":\"com.teltatra.sdk.allin.comp.quickjump.QuickJump\"}],\"module_name\":\"commonComp\"}"));
            plugin_json.put("allin_plugin_share_mainland.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.share.ShareWrapper\",\"sdk_list\":[{\"sdk_id\":\"share-mainland\",\"plugin_class_name\":\"com.teltatra.sdk.allin.share.mainland.ShareMainland\"}],\"module_name\":\"share\"}"));
            plugin_json.put("allin_plugin_platform_xiaomi.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.platform.PlatformWrapper\",\"sdk_list\":[{\"sdk_id\":\"xiaomi\",\"plugin_class_name\":\"com.teltatra.sdk.allin.platform.xiaomi.XiaomiPlatform\"}],\"module_name\":\"platform\"}"));
            plugin_json.put("allin_plugin_commonComp_sensitive.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.common_comp.CommonCompWrapper\",\"sdk_list\":[{\"sdk_id\":\"sensitive\",\"plugin_class_name\":\"com.teltatra.sdk.allin.comp.sensitive.Sensitive\"}],\"module_name\":\"commonComp\"}"));
            // Only this entry carries module_priority, set to 100, and its single plugin entry has
            // no sdk_id.
            plugin_json.put("allin_plugin_privacy_kwai.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.privacy.PrivacyWrapper\",\"sdk_list\":[{\"plugin_class_name\":\"com.teltatra.sdk.allin.privacy.cn.KwaiPrivacy\"}],\"module_name\":\"privacy\",\"module_priority\":100}"));
            plugin_json.put("allin_plugin_commonComp_uploader.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.common_comp.CommonCompWrapper\",\"sdk_list\":[{\"sdk_id\":\"comp-uploader\",\"plugin_class_name\":\"com.teltatra.sdk.allin.comp.uploader.CompUploader\"}],\"module_name\":\"commonComp\"}"));
            plugin_json.put("allin_plugin_monitor_performance.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.core.wrapper.track.TrackingWrapper\",\"sdk_list\":[{\"sdk_id\":\"performance\",\"plugin_class_name\":\"com.teltatra.sdk.allin.monitor.performance.MonitorPerformance\",\"tracking_type\":3}],\"module_name\":\"tracking\"}"));
            plugin_json.put("allin_plugin_tracking_hive.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.core.wrapper.track.TrackingWrapper\",\"sdk_list\":[{\"sdk_id\":\"hive\",\"plugin_class_name\":\"com.teltatra.sdk.allin.bi.hive.BIHive\",\"tracking_type\":1}],\"module_name\":\"tracking\"}"));
            plugin_json.put("allin_plugin_commonComp_keepalive.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.common_comp.CommonCompWrapper\",\"sdk_list\":[{\"sdk_id\":\"commonComp_keepAlive\",\"plugin_class_name\":\"com.teltatra.sdk.allin.comp.keep_alive.AllinKeepAlive\"}],\"module_name\":\"commonComp\"}"));
            plugin_json.put("allin_plugin_crashsight_crash.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.crash.CrashWrapper\",\"sdk_list\":[{\"sdk_id\":\"crashsight_crash\",\"plugin_class_name\":\"com.teltatra.sdk.allin.crash.crashsight.CrashSightImpl\"}],\"module_name\":\"crash\"}"));
            plugin_json.put("allin_plugin_commonComp_gateway.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.common_comp.CommonCompWrapper\",\"sdk_list\":[{\"sdk_id\":\"commonComp_gateway\",\"plugin_class_name\":\"com.teltatra.sdk.allin.comp.gateway.Gateway\"}],\"module_name\":\"commonComp\"}"));
            plugin_json.put("allin_plugin_internal_tools.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.common_comp.CommonCompWrapper\",\"sdk_list\":[{\"sdk_id\":\"internal-tools\",\"plugin_class_name\":\"com.teltatra.sdk.allin.internaltools.ToolsImpl\"}],\"module_name\":\"commonComp\"}"));
            plugin_json.put("allin_plugin_wiki_c5.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.wiki.WikiWrapper\",\"sdk_list\":[{\"sdk_id\":\"wiki-c5\",\"plugin_class_name\":\"com.teltatra.sdk.allin.gamewiki.c5.WikiImpl\"}],\"module_name\":\"wiki\"}"));
            plugin_json.put("allin_plugin_push_kwai.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.push.PushWrapper\",\"sdk_list\":[{\"sdk_id\":\"push-kwai\",\"plugin_class_name\":\"com.teltatra.sdk.allin.push.kwai.KwaiPushImpl\"}],\"module_name\":\"push\"}"));
            plugin_json.put("allin_plugin_tracking_thinkingdata.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.core.wrapper.track.TrackingWrapper\",\"sdk_list\":[{\"sdk_id\":\"thinkingdata\",\"plugin_class_name\":\"com.teltatra.sdk.allin.bi.thinkingdata.BIThinkingData\",\"tracking_type\":1}],\"module_name\":\"tracking\"}"));
            plugin_json.put("allin_plugin_commonComp_location.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.common_comp.CommonCompWrapper\",\"sdk_list\":[{\"sdk_id\":\"commonComp_location\",\"plugin_class_name\":\"com.teltatra.sdk.allin.comp.location.LocationTemplate\"}],\"module_name\":\"commonComp\"}"));
            // dns has an empty sdk_list; getWrapperConfig still keeps it as a module, with no
            // plugins.
            plugin_json.put("allin_plugin_dns.json", new JSONObject("{\"module_class_name\":\"com.teltatra.sdk.allin.dns.DNSWrapper\",\"sdk_list\":[],\"module_name\":\"dns\"}"));

        } catch (JSONException e) {
            // A parse failure stops the build at that entry. Entries put before it are still
            // returned, and nothing is logged through Flog.
            e.printStackTrace();
        }
        return plugin_json;
    }
}
