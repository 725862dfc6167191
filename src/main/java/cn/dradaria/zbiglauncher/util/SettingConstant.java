/*
 * Preference key names and default values for launcher settings. SHARED_FILE names the same file
 * that SharedFileUtil and LocationUtil open, so these keys share one file with "addstr" and
 * "city_name".
 */
package cn.dradaria.zbiglauncher.util;

import cn.dradaria.zbiglauncher.R;

public class SettingConstant {

    public static final String SHARED_FILE = "shared_file";

    public static final String SCREEN_BRIGHTNESS = "brightness";
    public static final String SCREEN_BRIGHTNESS_MODE = "brightness_mode";
    public static final String SCREEN_OFF_TIME = "screen_off_time";
    public static final String POWER_SAVE = "power_save";

    public static final int DEFAULT_SCREEN_BRIGHTNESS = 50;
    public static final int DEFAULT_SCREEN_OFF_TIME = 15000;
    public static final int DEFAULT_SELECTED_VOLUME = 3;
    public static final int DEFAULT_SELECTED_COLOR = 8;
    public static final int DEFAULT_SELECTED_FONT = 1;
    public static final int DEFAULT_SELECTED_POWER = 0;
    /**
     * DEFAULT_SELECTED_POWER (0) equals POWER_SAVE_OFF.
     */
    public static final int POWER_SAVE_ON = 1;
    public static final int POWER_SAVE_OFF = 0;
    /**
     * -1 is the value standing for no wallpaper chosen.
     */
    public static final int INVALIDE_WALL_PAPER = -1;
    public static final String WALL_PAPER = "wall_paper";

    public static final String SELECTED_VOLUME = "selecte_volume";
    public static final String THEME_COLOR = "theme_color";
    public static final String FONT_SIZE = "font_size";
    public static final String FONT_SIZE_THEME = "font_size_theme";

    /**
     * Holds a style resource id, not a numeric text size.
     */
    public static final int DEFAULT_FONT_SIZE_THEME = R.style.normalTextSizeTheme;

    /**
     * Font size levels run from 0 (FONT_SIZE_FINE) to 2; DEFAULT_SELECTED_FONT 1 equals
     * FONT_SIZE_NORMAL.
     */
    public static final int FONT_SIZE_VERY_LARGER = 2;
    public static final int FONT_SIZE_NORMAL = 1;
    public static final int FONT_SIZE_FINE = 0;
}
