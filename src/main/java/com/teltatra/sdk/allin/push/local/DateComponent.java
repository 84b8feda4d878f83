package com.teltatra.sdk.allin.push.local;

import java.util.Calendar;

/**
 * The "dateComponents" of a local notification with pushMode 1, bound by Gson from the game's
 * map: the calendar fields the showing time must match, in the device's time zone. Fields below
 * the largest one given default to 0 (hour 8 means 08:00:00). Accepted forms, and the repeat each
 * implies:
 * <ul>
 * <li>year + month + day [+ hour, minute, second]: that date, once (no repeat);</li>
 * <li>weekday (1 = Sunday … 7 = Saturday) [+ hour, minute, second]: every week;</li>
 * <li>hour [+ minute, second]: every day;</li>
 * <li>minute [+ second]: every hour;</li>
 * <li>second: every minute.</li>
 * </ul>
 * Month (1-12) or day without a year has no fixed period between showings and is refused.
 */
public class DateComponent {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    private Integer year;
    private Integer month;
    private Integer day;
    private Integer weekday;
    private Integer hour;
    private Integer minute;
    private Integer second;

    /**
     * True for one of the forms above with every field in range and a showing still to come.
     */
    public boolean paramsValid() {
        if (!inRange(month, 1, 12) || !inRange(day, 1, 31) || !inRange(weekday, 1, 7)
                || !inRange(hour, 0, 23) || !inRange(minute, 0, 59) || !inRange(second, 0, 59)
                || !inRange(year, 1970, 9999)) {
            return false;
        }
        boolean anyDate = year != null || month != null || day != null;
        if (anyDate) {
            // A date needs all three parts, and is not also a weekday.
            if (year == null || month == null || day == null || weekday != null) {
                return false;
            }
        } else if (weekday == null && hour == null && minute == null && second == null) {
            return false;
        }
        return getFirstTime() > 0;
    }

    /**
     * The first time after now that matches, in milliseconds since the epoch; -1 when there is
     * none (a past or impossible date).
     */
    public long getFirstTime() {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, value(second));
        if (year != null) {
            calendar.setLenient(false);
            calendar.set(year, month - 1, day, value(hour), value(minute), value(second));
            try {
                long time = calendar.getTimeInMillis();
                return time > now ? time : -1;
            } catch (IllegalArgumentException e) {
                // e.g. February 30th
                return -1;
            }
        }
        int step;
        if (weekday != null || hour != null) {
            calendar.set(Calendar.HOUR_OF_DAY, value(hour));
            calendar.set(Calendar.MINUTE, value(minute));
            if (weekday != null) {
                calendar.set(Calendar.DAY_OF_WEEK, weekday);
            }
            step = weekday != null ? Calendar.WEEK_OF_YEAR : Calendar.DAY_OF_MONTH;
        } else if (minute != null) {
            calendar.set(Calendar.MINUTE, minute);
            step = Calendar.HOUR_OF_DAY;
        } else {
            step = Calendar.MINUTE;
        }
        // Calendar steps keep the wall-clock time across daylight-saving changes.
        while (calendar.getTimeInMillis() <= now) {
            calendar.add(step, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Time between showings for the form given (see the class comment); 0 for a date.
     */
    public long getInterval() {
        if (year != null || month != null || day != null) {
            return 0;
        }
        if (weekday != null) {
            return WEEK;
        }
        if (hour != null) {
            return DAY;
        }
        if (minute != null) {
            return HOUR;
        }
        return MINUTE;
    }

    private static boolean inRange(Integer field, int min, int max) {
        return field == null || (field >= min && field <= max);
    }

    private static int value(Integer field) {
        return field == null ? 0 : field;
    }

    @Override
    public String toString() {
        return "{year=" + year + ", month=" + month + ", day=" + day + ", weekday=" + weekday
                + ", hour=" + hour + ", minute=" + minute + ", second=" + second + "}";
    }
}
