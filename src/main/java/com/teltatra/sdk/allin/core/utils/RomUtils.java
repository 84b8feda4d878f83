/*
 * Identifies the device's ROM once per process. getRom walks ROMS in order and reads each version
 * property through SystemProperties by reflection. It caches the first hit as "NAME_version" in
 * sRom, or falls back to Build.DISPLAY when no property has a value. Later calls return the cached
 * string without reading properties again.
 */
package com.teltatra.sdk.allin.core.utils;

import android.os.Build;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.lang.reflect.Method;

/**
 * Names the manufacturer's Android skin (ROM) from its system properties.
 */
public class RomUtils {

    private static final String TAG = "RomUtils";

    /**
     * ROM name and the system property holding its version, checked in order.
     */
    private static final String[][] ROMS = {
            {"MIUI", "ro.miui.ui.version.name"},
            {"HyperOS", "ro.mi.os.version.name"},
            {"EMUI", "ro.build.version.emui"},
            {"MagicOS", "ro.build.version.magic"},
            {"HarmonyOS", "hw_sc.build.platform.version"},
            {"ColorOS", "ro.build.version.opporom"},
            {"FuntouchOS", "ro.vivo.os.version"},
            {"OneUI", "ro.build.version.oneui"},
            {"Flyme", "ro.flyme.version.id"},
            {"SmartisanOS", "ro.smartisan.version"},
    };

    private static volatile String sRom;

    /**
     * "NAME_version" for a known ROM (for example "MIUI_V125"), else the build's display id.
     */
    public static String getRom() {
        if (sRom != null) {
            return sRom;
        }
        // Order matters: the first property with a non-empty value wins, so a device that sets
        // both the MIUI and HyperOS properties is reported as MIUI.
        String rom = null;
        for (String[] candidate : ROMS) {
            String version = getSystemProperty(candidate[1]);
            if (!TextUtils.isEmpty(version)) {
                rom = candidate[0] + "_" + version;
                break;
            }
        }
        if (rom == null) {
            // Build.DISPLAY may be null; turning it into "" keeps the result non-null, so sRom is
            // set and later calls skip the search.
            rom = Build.DISPLAY == null ? "" : Build.DISPLAY;
        }
        sRom = rom;
        return rom;
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is not part of the public SDK, so it is reached by reflection.
            // get(key, "") returns "" for an unset key. Any reflective failure is logged and also
            // yields "", which getRom treats as not this ROM.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            Flog.w(TAG, "cannot read " + key + ": " + e.getMessage());
            return "";
        }
    }
}
