/*
 * Decides, at most once per recorded day, whether a promotion may be shown, using the last
 * recorded day key and a running show count kept in AppPrefs. The very first call, with no day
 * stored, always allows it. Later calls allow it only when no show is recorded today, the last
 * recorded day key is at most two below today's, and the count has not passed the limit. Passing
 * recordShow true stores today's key and increments the count on every allowed result.
 */
package com.garnelio.colorin;

import android.content.Context;

import java.util.Calendar;

public final class UsageLimiter {

    // 展示次数上限
    private static final int MAX_AD_PRO_SHOW_NUM = 2;
    // 天数间隔上限
    private static final int MAX_AD_DAY_GAP = 2;

    /** 检查今天是否允许展示，recordShow=true时同时更新记录 */
    public static boolean checkAndRecord(Context context, boolean recordShow) {
        // 今天已经记录过了，跳过
        if (AppPrefs.getInstance(context).getAppActionDay() == todayDateKey()) {
            return false;
        }

        // 第一次
        if (AppPrefs.getInstance(context).getAppActionDay() == 0) {
            if (recordShow) {
                AppPrefs.getInstance(context).updateAppActionDay();
                AppPrefs.getInstance(context).incrementAppActionProShowNum();
            }
            return true;
        }

        int today = todayDateKey();
        // Within one month the difference of two keys is the number of days, so a last show three
        // days earlier blocks.
        if (today - AppPrefs.getInstance(context).getAppActionDay() > MAX_AD_DAY_GAP) {
            return false;
        }

        // 累计次数上限
        int showCount = AppPrefs.getInstance(context).getAppActionProShowNum();
        // The check is strictly greater, so a count of 2 is still allowed and a count of 3 is
        // refused.
        if (showCount > MAX_AD_PRO_SHOW_NUM) {
            return false;
        }

        if (recordShow) {
            AppPrefs.getInstance(context).updateAppActionDay();
            AppPrefs.getInstance(context).incrementAppActionProShowNum();
        }
        return true;
    }

    static int todayDateKey() {
        // Uses the default time zone and locale that Calendar.getInstance picks up.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Month and day are padded to two digits (the month stays zero-based), so month index 0 and
        // day 5 append "0005" after the year.
        return Integer.parseInt(String.valueOf(year) + String.format("%02d%02d", month, day));
    }
}
