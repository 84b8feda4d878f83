/*
 * Detects the phone's maker and ROM from Build.MANUFACTURER and Build.BRAND (upper-cased, exact
 * match), Build.DISPLAY, an installed package and system properties read by reflection. Each
 * vendor check combines its maker names and its ROM markers with OR. Every method is a stateless
 * static call with no caching, so each call reads Build and the properties again.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.inlet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Tells the phone's maker and ROM from Build fields and system properties, so OAIDManager can
 * pick the vendor's id provider.
 */
public final class OaidRomChecker {

    private OaidRomChecker() {
    }

    /**
     * A system property by reflection on android.os.SystemProperties; "" when absent or hidden.
     */
    public static String sysProperty(String key) {
        // Any failure, such as the class being missing, the method being hidden or the invocation
        // being refused, is caught as a Throwable and gives "".
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            // get is static, so the receiver passed here is ignored; the "" argument is what comes
            // back when the property is unset.
            Object value = method.invoke(clazz, key, "");
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    private static boolean makerIs(String... names) {
        // Locale.ROOT keeps upper-casing independent of the device locale. The match is exact on
        // either field: brand "Redmi" matches "REDMI", but a manufacturer string "HUAWEI TECH"
        // would not match "HUAWEI".
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase(Locale.ROOT);
        String brand = Build.BRAND == null ? "" : Build.BRAND.toUpperCase(Locale.ROOT);
        for (String name : names) {
            if (manufacturer.equals(name) || brand.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasProperty(String key) {
        // A property counts as present only when its value is non-empty.
        return !TextUtils.isEmpty(sysProperty(key));
    }

    public static boolean isHonor() {
        // Maker only; EMUI is a separate check, so an Honor phone running EMUI passes both.
        return makerIs("HONOR");
    }

    public static boolean isEmui() {
        return hasProperty("ro.build.version.emui");
    }

    public static boolean isHuawei() {
        return makerIs("HUAWEI");
    }

    public static boolean isXiaomi() {
        // The Redmi brand counts as Xiaomi.
        return makerIs("XIAOMI", "REDMI");
    }

    public static boolean isMiui() {
        return hasProperty("ro.miui.ui.version.name");
    }

    public static boolean isBlackShark() {
        return makerIs("BLACKSHARK");
    }

    public static boolean isVivo() {
        // A matching maker or the vivo OS version property is enough.
        return makerIs("VIVO") || hasProperty("ro.vivo.os.version");
    }

    public static boolean isOppo() {
        return makerIs("OPPO", "REALME") || hasProperty("ro.build.version.opporom");
    }

    public static boolean isOnePlus() {
        return makerIs("ONEPLUS");
    }

    public static boolean isNubia() {
        return makerIs("NUBIA");
    }

    public static boolean isMeizu() {
        // && binds tighter than ||, so a null DISPLAY is skipped rather than upper-cased; "FLYME"
        // may appear anywhere in the display id.
        return makerIs("MEIZU") || Build.DISPLAY != null && Build.DISPLAY.toUpperCase(Locale.ROOT).contains("FLYME");
    }

    public static boolean isSamsung() {
        return makerIs("SAMSUNG");
    }

    /**
     * Coolpad phones, or any phone carrying Coolpad's device id service.
     */
    public static boolean isCoolpad(Context context) {
        // The maker is checked first; after that, any phone with the com.coolpad.deviceidsupport
        // package installed counts, whatever its maker.
        if (makerIs("COOLPAD")) {
            return true;
        }
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo("com.coolpad.deviceidsupport", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isLenovo() {
        // The ZUK brand counts as Lenovo.
        return makerIs("LENOVO", "ZUK");
    }

    public static boolean isMotolora() {
        return makerIs("MOTOROLA");
    }

    public static boolean isFreeme() {
        // A matching maker or a non-empty Freeme label property is enough.
        return makerIs("FREEMEOS") || hasProperty("ro.build.freeme.label");
    }

    public static boolean isASUS() {
        return makerIs("ASUS");
    }

    public static boolean isCoosea() {
        return makerIs("COOSEA");
    }

    public static boolean isZTE() {
        return makerIs("ZTE");
    }

    public static boolean isSSUI() {
        return hasProperty("ro.ssui.product");
    }

    public static boolean is360OS() {
        // sysProperty returns "" rather than null, so upper-casing needs no null check; any
        // "360ui" in the UI version matches after upper-casing.
        return makerIs("360", "QIKU") || sysProperty("ro.build.uiversion").toUpperCase(Locale.ROOT).contains("360UI");
    }
}
