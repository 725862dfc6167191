/*
 * Shows the clock time, a 12-hour AM/PM marker, the solar date, the lunar date and the weekday,
 * and refreshes them from system time broadcasts. onFinishInflate looks up the child views.
 * onAttachedToWindow registers the receiver, creates the shared Calendar and draws once, and
 * onDetachedFromWindow unregisters. Every refresh goes through updateTime, which needs both the
 * child views and mCalendar, so it can only run after inflation and attachment.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.ZBigLauncherApplication;
import cn.dradaria.zbiglauncher.util.ChineseCalendar;

import java.util.Calendar;

public class TimeWeatherView extends LinearLayout {

    /**
     * In Android's DateFormat, hh gives 01 to 12 and kk gives 01 to 24, so half past midnight
     * formats as 24:30 with the 24-hour pattern.
     */
    private static final String m12Hour = "hh:mm";
    private static final String m24Hour = "kk:mm";
    private String mSolarCalendarFormat;
    private Context mContext;
    private TextView mAmpm;
    private TextView mCurentTime;
    private TextView mSolarCalendar;
    private TextView mLunarCalendar;
    private TextView mWeatherText;
    private TextView mTemperature;
    private ImageView mWeatherImage;
    private TextView mCityName;
    private Resources mResources;

    private RelativeLayout mTimeLayout;
    private LinearLayout mWeatherLayout;
    private Calendar mCalendar;
    private String mWeatherInfoArray[] = new String[30];
    private static final String SHARED_FILE = "shared_file";
    private static final String CITY_NAME = "city_name";
    private static final String WEATHER_INFO = "weather_info";
    private static final int DEFAULT_CITY = R.string.default_city;
    private static final String TAG = "TimeWeatherView";
    private LinearLayout mWeatherAll;
    private String mAmString;
    private String mPmString;

    /**
     * Any of the three actions registered in onAttachedToWindow lands here, and the intent itself
     * is not inspected.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public TimeWeatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mResources = mContext.getResources();
        // The date pattern is read once, at construction, and reused on every refresh.
        mSolarCalendarFormat = mResources.getString(R.string.date_format);

    }

    public TimeWeatherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeWeatherView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        init();
    }

    /**
     * Runs from onFinishInflate, after the children exist. The time row is sized to the launcher's
     * workspace width. The image, city and AM/PM views are hidden, and updateTime never shows
     * mAmpm again because it writes the AM/PM text into mWeatherText instead.
     */
    private void init() {
        mAmString = mContext.getResources().getString(R.string.am);
        mPmString = mContext.getResources().getString(R.string.pm);
        mTimeLayout = (RelativeLayout) findViewById(R.id.time_layout);
        mTimeLayout.setLayoutParams(new LayoutParams(
                ZBigLauncherApplication.WORKSPACE_WIDTH,
                LayoutParams.WRAP_CONTENT));
        mAmpm = (TextView) findViewById(R.id.ampm_view);
        mCurentTime = (TextView) findViewById(R.id.current_time);
        mSolarCalendar = (TextView) findViewById(R.id.solar_calendar);
        mLunarCalendar = (TextView) findViewById(R.id.lunar_calendar);
        mWeatherText = (TextView) findViewById(R.id.weather_text);
        mTemperature = (TextView) findViewById(R.id.temperature);
        mWeatherImage = (ImageView) findViewById(R.id.weather_image);
        mWeatherImage.setVisibility(View.GONE);
        mAmpm.setVisibility(View.GONE);
        mCityName = (TextView) findViewById(R.id.city_name);
        mCityName.setVisibility(View.GONE);
        mWeatherAll = (LinearLayout) findViewById(R.id.weather_all);
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered in
        // code, so registration happens here. It is paired with the unregister in
        // onDetachedFromWindow.
        mContext.registerReceiver(mReceiver, filter);
        // The Calendar must exist before the first updateTime call. That call fills the view at
        // once instead of leaving it blank until the first tick.
        mCalendar = Calendar.getInstance();
        updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mContext.unregisterReceiver(mReceiver);
    }

    private void updateTime() {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        // the temperature view shows the day of the week
        mTemperature.setText(getWeek());
        // In 24-hour mode the AM/PM slot is hidden; in 12-hour mode it shows mAmString or
        // mPmString. For 14:05, the 12-hour path shows 02:05 with mPmString.
        if (is24HourPattern()) {
            mAmpm.setVisibility(View.GONE);
            mWeatherText.setVisibility(View.GONE);
            String time = DateFormat.format(m24Hour, mCalendar).toString();
            mCurentTime.setText(time);

        } else {
            mWeatherText.setVisibility(View.VISIBLE);
            if (mCalendar.get(Calendar.AM_PM) == Calendar.AM) {
                mWeatherText.setText(mAmString);
            } else {
                mWeatherText.setText(mPmString);
            }
            String time = DateFormat.format(m12Hour, mCalendar).toString();
            mCurentTime.setText(time);
        }

        CharSequence date = DateFormat.format(mSolarCalendarFormat, mCalendar);
        mSolarCalendar.setText(date);

        // The lunar date is built from a separate Time snapshot, not from mCalendar.
        Time myTime = new Time();
        myTime.setToNow();
        ChineseCalendar cc = new ChineseCalendar(getContext(), myTime);
        mLunarCalendar.setText(cc.getChineseDisplay());

    }

    private boolean is24HourPattern() {
        return DateFormat.is24HourFormat(mContext);
    }

    private String getWeek() {
        String[] weeks = getResources().getStringArray(R.array.week);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives indexes 0
        // to 6; Wednesday, 4, maps to weeks[3]. This reads a fresh Calendar rather than mCalendar.
        int week_index = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        if (week_index < 0) {
            week_index = 0;
        }
        return weeks[week_index];
    }

}
