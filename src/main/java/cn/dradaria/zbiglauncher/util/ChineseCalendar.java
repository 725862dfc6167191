/*
 * Turns a Gregorian day into its lunar display. The constructor builds an ICU Chinese calendar set
 * to midnight of that day. getChineseDisplay reads the cycle year, month, day and leap flag from
 * it and looks each up in name tables from the resources.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Time;

import java.util.GregorianCalendar;

import cn.dradaria.zbiglauncher.R;

/**
 * The lunar date of a solar day, e.g. "乙巳(蛇) 冬月廿六": the framework's ICU Chinese calendar
 * does the arithmetic, the names come from the resources.
 */
public class ChineseCalendar {

    private final Resources mResources;
    private final android.icu.util.ChineseCalendar mCalendar;

    public ChineseCalendar(Context context, Time time) {
        mResources = context.getResources();
        mCalendar = new android.icu.util.ChineseCalendar(
                new GregorianCalendar(time.year, time.month, time.monthDay).getTime());
    }

    public String getChineseDisplay() {
        // YEAR counts 1..60 within the sexagenary cycle, which starts at 甲子.
        int cycleYear = mCalendar.get(android.icu.util.ChineseCalendar.YEAR) - 1;
        int month = mCalendar.get(android.icu.util.ChineseCalendar.MONTH);
        int day = mCalendar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH);
        boolean leap = mCalendar.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1;

        String[] months = mResources.getString(R.string.monthName).split(",");
        // With YEAR 42, cycleYear is 41, so the stem index is 41 % 10 = 1 and the branch and
        // animal index is 41 % 12 = 5. months is indexed by the 0-based MONTH, and dayNames by day
        // - 1 because DAY_OF_MONTH starts at 1.
        return mResources.getStringArray(R.array.stemNames)[cycleYear % 10]
                + mResources.getStringArray(R.array.branchNames)[cycleYear % 12]
                + "(" + mResources.getStringArray(R.array.animalNames)[cycleYear % 12] + ") "
                + (leap ? mResources.getString(R.string.run) : "")
                + months[month]
                + mResources.getStringArray(R.array.dayNames)[day - 1];
    }
}
