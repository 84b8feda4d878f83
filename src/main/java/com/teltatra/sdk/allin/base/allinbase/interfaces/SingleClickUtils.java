package com.teltatra.sdk.allin.base.allinbase.interfaces;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Throttles SDK API calls: a second call of the same (rule, api) within MIN_INTERVAL is a "fast
 * click" that the caller drops. Different apis never block one another.
 */
public class SingleClickUtils {
    private static final long MIN_INTERVAL = 1000L;
    private static final Map<String, Long> sLastCallTime = new HashMap<>();

    /**
     * True when the same rule and api passed here less than MIN_INTERVAL ago. A call that is not a
     * fast click starts a new interval; a dropped one does not.
     */
    public static synchronized boolean isFastClick(String rule, String api) {
        String key = rule + "#" + api;
        long now = SystemClock.elapsedRealtime();
        Long last = sLastCallTime.get(key);
        if (last != null && now - last < MIN_INTERVAL) {
            return true;
        }
        sLastCallTime.put(key, now);
        return false;
    }
}
