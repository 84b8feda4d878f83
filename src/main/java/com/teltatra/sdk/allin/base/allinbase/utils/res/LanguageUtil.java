package com.teltatra.sdk.allin.base.allinbase.utils.res;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;

import java.util.Locale;

/**
 * The SDK's display language. The game may choose one ("zh", "zh-TW", "en", "fr"…, stored under
 * allin_sdk_game_config/allin_sdk_language); otherwise the system language is used. SDK texts are
 * read in that language whatever the system locale is.
 */
public class LanguageUtil {

    private static final String TAG = "LanguageUtil";

    private static final String KV_FILE = "allin_sdk_game_config";
    private static final String KEY_LANGUAGE = "allin_sdk_language";

    private static volatile String sAppLanguage;

    /**
     * The chosen language, else the system's: its language code, with "zh-TW" for traditional
     * Chinese (Hant script, Taiwan, Hong Kong or Macau).
     */
    public static String getAppLanguage() {
        String language = getChosenLanguage();
        if (!TextUtils.isEmpty(language)) {
            return language;
        }
        Locale system = getSystemLocale();
        if ("zh".equals(system.getLanguage())) {
            String country = system.getCountry();
            if ("Hant".equals(system.getScript()) || "TW".equals(country) || "HK".equals(country)
                    || "MO".equals(country)) {
                return "zh-TW";
            }
            return "zh";
        }
        return system.getLanguage();
    }

    private static String getChosenLanguage() {
        if (!TextUtils.isEmpty(sAppLanguage)) {
            return sAppLanguage;
        }
        try {
            return MMKVUtils.getString(KV_FILE, KEY_LANGUAGE, "");
        } catch (Exception e) {
            // The store is not ready before the SDK attaches.
            return "";
        }
    }

    /**
     * The locale of the chosen language, else the system locale.
     */
    public static Locale getAppLocale() {
        String language = getChosenLanguage();
        if (TextUtils.isEmpty(language)) {
            return getSystemLocale();
        }
        return Locale.forLanguageTag(language);
    }

    /**
     * Shows SDK texts in the language from now on: the activity's and the application's resources
     * are switched to it. The caller stores the choice.
     */
    public static void setAppLanguage(Activity activity, String language) {
        if (activity == null) {
            throw new IllegalStateException("no activity to apply language " + language);
        }
        Locale locale = Locale.forLanguageTag(language);
        applyLocale(activity.getResources(), locale);
        applyLocale(activity.getApplicationContext().getResources(), locale);
        sAppLanguage = language;
        Flog.d(TAG, "setAppLanguage " + language);
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    public static String getSystemLanguage() {
        return getSystemLocale().getLanguage();
    }

    public static String getSystemCountry() {
        return getSystemLocale().getCountry();
    }

    /**
     * The string resource of that name in the app language; "" when there is none.
     */
    public static String getString(Context context, String name) {
        return getStringByLocal(context, name, getAppLocale());
    }

    /**
     * The string resource in the app language; "" when there is none.
     */
    public static String getString(Context context, int resId) {
        return getStringByLocal(context, resId, getAppLocale());
    }

    /**
     * The string resource of that name in the given locale; "" when there is none.
     */
    public static String getStringByLocal(Context context, String name, Locale locale) {
        if (context == null) {
            return "";
        }
        return getStringByLocal(context, ResUtil.getString(context, name), locale);
    }

    private static String getStringByLocal(Context context, int resId, Locale locale) {
        if (context == null || resId == 0) {
            return "";
        }
        try {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration).getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            Flog.w(TAG, "no string " + resId);
            return "";
        }
    }
}
