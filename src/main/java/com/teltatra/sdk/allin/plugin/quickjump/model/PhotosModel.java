package com.teltatra.sdk.allin.plugin.quickjump.model;

import com.teltatra.sdk.allin.base.allinbase.utils.MD5Util;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpConfigBean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Remembers, per entry key and image, the player's "don't show today/this week" choice and how
 * many times the image was shown today. Kept in the MMKV file "allin_quick_jump"; a stored day or
 * week that is not the current one counts as nothing stored.
 */
public class PhotosModel {
    private static final String FILE_NAME = "allin_quick_jump";
    private static final String PREFIX_TODAY = "today_";
    private static final String PREFIX_WEEK = "week_";
    private static final String PREFIX_EXPOSURE = "exposure_";

    /**
     * One key per entry key and image: the same image under another entry is counted apart.
     */
    public String buildUpCacheKey(String key, QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean) {
        String item = bean.getJump_rule_name() + "|" + bean.getImage_link() + "|" + bean.getJump_link();
        return key + "_" + MD5Util.getMd5Digest(item);
    }

    public boolean getTodayPhotoShowStatus(String cacheKey) {
        return today().equals(MMKVUtils.getString(FILE_NAME, PREFIX_TODAY + cacheKey, ""));
    }

    /**
     * true hides the image for the rest of today; false shows it again.
     */
    public void setTodayPhotoShowStatus(String cacheKey, boolean status) {
        MMKVUtils.saveString(FILE_NAME, PREFIX_TODAY + cacheKey, status ? today() : "");
    }

    public boolean getWeekPhotoShowStatus(String cacheKey) {
        return thisWeek().equals(MMKVUtils.getString(FILE_NAME, PREFIX_WEEK + cacheKey, ""));
    }

    /**
     * true hides the image until the week (Monday to Sunday) is over; false shows it again.
     */
    public void setWeekPhotoShowStatus(String cacheKey, boolean status) {
        MMKVUtils.saveString(FILE_NAME, PREFIX_WEEK + cacheKey, status ? thisWeek() : "");
    }

    /**
     * How many times the image was shown today; 0 on a new day.
     */
    public int getExposureCount(String cacheKey) {
        String stored = MMKVUtils.getString(FILE_NAME, PREFIX_EXPOSURE + cacheKey, "");
        // Stored as "<yyyyMMdd>:<count>".
        int split = stored.indexOf(':');
        if (split < 0 || !today().equals(stored.substring(0, split))) {
            return 0;
        }
        try {
            return Integer.parseInt(stored.substring(split + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void increaseExposureCount(String cacheKey) {
        int count = getExposureCount(cacheKey) + 1;
        MMKVUtils.saveString(FILE_NAME, PREFIX_EXPOSURE + cacheKey, today() + ":" + count);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * The current week (Monday to Sunday) as the date of its Monday.
     */
    private static String thisWeek() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs Sunday 1 .. Saturday 7; this gives the days since Monday.
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_YEAR, -daysSinceMonday);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
    }
}
