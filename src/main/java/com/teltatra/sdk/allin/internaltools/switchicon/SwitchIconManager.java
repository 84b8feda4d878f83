/*
 * Lists, reads and switches the app's launcher icon by enabling one activity alias and disabling
 * the rest. init scans the package's activities, disabled ones included, and keeps each alias that
 * carries the allin_app_icon meta-data, mapping its value to the alias class. The public methods
 * load that table lazily when it is empty. They then report its names, find the first alias the
 * package manager treats as enabled, or change component states. Every public method is
 * synchronized on the instance, so a switch and a lookup do not interleave.
 */
package com.teltatra.sdk.allin.internaltools.switchicon;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's launcher icons. Each icon is an &lt;activity-alias&gt; of the game's activity in the
 * manifest, with a launcher intent filter and &lt;meta-data android:name="allin_app_icon"
 * android:value="icon name"/&gt;; exactly one of them is enabled. Switching enables the chosen
 * alias and disables the others (without killing the app).
 * <p>
 * switchAppIcon {iconName} answers 1, 20057 for an icon name the manifest does not have, 20058
 * when the system refuses the change.
 */
public class SwitchIconManager {

    private static final String TAG = "SwitchIconManager";

    public static final String META_APP_ICON = "allin_app_icon";

    /**
     * Error codes passed to OnSwitchIconCallback together with a message.
     */
    public static final int CODE_ICON_NOT_SUPPORTED = 20057;
    public static final int CODE_ICON_SWITCH_FAILED = 20058;

    private static final SwitchIconManager sInstance = new SwitchIconManager();

    /**
     * Icon name → alias class name, in manifest order.
     */
    private final Map<String, String> mIcons = new LinkedHashMap<>();

    /**
     * Receives switchAppIcon's result code, 1, 20057 or 20058, with a message.
     */
    public interface OnSwitchIconCallback {
        void onResult(int code, String msg);
    }

    public static SwitchIconManager getInstance() {
        return sInstance;
    }

    private SwitchIconManager() {
    }

    /**
     * Reads the icon aliases from the installed package.
     */
    public synchronized void init() {
        // Clearing first means a failed read leaves an empty table, which the lazy checks retry on
        // the next call.
        mIcons.clear();
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA | PackageManager.MATCH_DISABLED_COMPONENTS);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    // Only aliases count. A real activity has no targetActivity and is skipped
                    // even if it carries the meta-data.
                    if (TextUtils.isEmpty(activity.targetActivity) || activity.metaData == null) {
                        continue;
                    }
                    Object name = activity.metaData.get(META_APP_ICON);
                    if (name != null && !TextUtils.isEmpty(String.valueOf(name))) {
                        // If two aliases share an icon name, the later alias replaces the earlier
                        // one but keeps the earlier position in the order.
                        mIcons.put(String.valueOf(name), activity.name);
                    }
                }
            }
        } catch (Exception e) {
            Flog.e(TAG, "read icon aliases failed: " + e.getMessage());
        }
        Flog.d(TAG, "app icons: " + mIcons);
    }

    public synchronized List<String> getSupportedAppIcons() {
        // Lazy load. A manifest without icons leaves the table empty, so init runs again on every
        // call.
        if (mIcons.isEmpty()) {
            init();
        }
        return new ArrayList<>(mIcons.keySet());
    }

    /**
     * The name of the enabled icon; "" when the manifest declares none.
     */
    public synchronized String getCurrentAppIcon() {
        if (mIcons.isEmpty()) {
            init();
        }
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        // Returns the first enabled alias in manifest order; if several are enabled, that first
        // one wins.
        for (Map.Entry<String, String> icon : mIcons.entrySet()) {
            if (isEnabled(context, pm, icon.getValue())) {
                return icon.getKey();
            }
        }
        return "";
    }

    /**
     * @param params {iconName}
     */
    public synchronized void switchAppIcon(Map<String, Object> params, OnSwitchIconCallback callback) {
        Object value = params == null ? null : params.get("iconName");
        String iconName = value == null ? "" : String.valueOf(value);
        if (mIcons.isEmpty()) {
            init();
        }
        // An unknown name gives 20057 with the supported names in the message. This includes "",
        // since init never stores an empty name.
        String alias = mIcons.get(iconName);
        if (alias == null) {
            answer(callback, CODE_ICON_NOT_SUPPORTED, "icon not supported: " + iconName + ", supported: " + mIcons.keySet());
            return;
        }
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            answer(callback, CODE_ICON_SWITCH_FAILED, "no context");
            return;
        }
        PackageManager pm = context.getPackageManager();
        try {
            // The new icon goes on first, so the app never has no launcher entry.
            pm.setComponentEnabledSetting(new ComponentName(context, alias),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            // Every other alias is disabled, even if it already is. If a call throws part way, the
            // aliases changed so far stay changed and 20058 is reported.
            for (String other : mIcons.values()) {
                if (!other.equals(alias)) {
                    pm.setComponentEnabledSetting(new ComponentName(context, other),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
        } catch (Exception e) {
            Flog.e(TAG, "switch icon to " + iconName + " failed", e);
            answer(callback, CODE_ICON_SWITCH_FAILED, "switch failed: " + e.getMessage());
            return;
        }
        Flog.d(TAG, "app icon switched to " + iconName);
        answer(callback, 1, "success");
    }

    private static boolean isEnabled(Context context, PackageManager pm, String alias) {
        ComponentName component = new ComponentName(context, alias);
        int state = pm.getComponentEnabledSetting(component);
        // An explicit ENABLED setting wins, and any explicit state other than DEFAULT and ENABLED
        // counts as off.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return true;
        }
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return false;
        }
        // Default: as the manifest says.
        try {
            // DEFAULT means the alias was never switched at runtime, so the manifest's enabled
            // flag decides. MATCH_DISABLED_COMPONENTS lets the lookup find an alias declared
            // disabled.
            ActivityInfo info = pm.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void answer(OnSwitchIconCallback callback, int code, String msg) {
        // A null callback is allowed; the result is then not delivered.
        if (callback != null) {
            callback.onResult(code, msg);
        }
    }
}
