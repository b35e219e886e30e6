/*
 * Holds the app's current color theme in static state and applies it to an Activity. initTheme
 * must run first: it creates the singleton, keeps the Activity as the Context, and resolves a
 * ThemeType from preferences. The order is the saved choice, then the saved default, then Grey. It
 * then calls applyTheme, which sets the Activity's style unless day-night mode is on and the hour
 * counts as night. applySettings and applyDefaultTheme later change and persist the choice and
 * raise the dirty flag, which setCustomColor also raises and only setDirty clears. The nested
 * ThemeType enum resolves each palette's colors once, and the other helpers read currentTheme or
 * derive colors from it.
 */
package com.pelvino.triton.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;

import java.util.Calendar;

public class ThemeManager {
    /**
     * Null until initTheme runs, so getInstance returns null before then.
     */
    private static ThemeManager instance;
    /**
     * The Activity from the latest initTheme call; applyTheme and isAnimationDisabled both read
     * it.
     */
    private static Context context;
    /**
     * Shared by every static check below; null before the first initTheme or applySettings call.
     */
    private static ThemeType currentTheme;
    /**
     * Set to true by applySettings and by setCustomColor when the color changes; nothing in this
     * class sets it back to false except setDirty.
     */
    private boolean dirty;

    /**
     * Private, so the only instance is the one initTheme creates.
     */
    private ThemeManager() {
        MainActivity.ensureInitialized();
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    public static void initTheme(Activity act) {
        if (instance == null) {
            instance = new ThemeManager();
        }

        // Must be assigned before applyTheme runs below, because applyTheme calls setTheme on it.
        context = act;
        // A stored name must match a ThemeType constant exactly, since valueOf throws
        // IllegalArgumentException otherwise; the same holds for the default name read next.
        String themeTypeName = AppPrefs.getGlobalString("setting-theme-type", null);
        ThemeType theme;
        if (themeTypeName == null) {
            String defaultThemeTypeName = AppPrefs.getGlobalString("setting-default-theme-type", null);
            if (!TextUtils.isEmpty(defaultThemeTypeName)) {
                theme = ThemeManager.ThemeType.valueOf(defaultThemeTypeName);
            } else {
                // With neither a saved nor a default name, Grey is chosen and written back, so the
                // next start takes the saved-name branch.
                theme = ThemeType.Grey;
                AppPrefs.putGlobalString("setting-theme-type", theme.name());
            }
        } else {
            theme = ThemeManager.ThemeType.valueOf(themeTypeName);
        }
        ThemeManager.getInstance().applyTheme(theme);

        if (theme != null) {
            // Keeps the stored primary color in step with the theme just applied.
            AppPrefs.putGlobalInt("setting-theme-color", theme.getPrimaryColor());
        }
    }

    public static boolean isDark() {
        return currentTheme == ThemeType.Dark;
    }

    private boolean isNightModeApplied() {
        return instance.isNightModeActive();
    }

    /**
     * Night mode counts only when the day-night preference parses as true (parseBoolean ignores
     * case, and null or any other text gives false) and the current hour is a night hour.
     */
    private boolean isNightModeActive() {
        String dayNight = AppPrefs.getGlobalString("setting-theme-day-night", null);
        boolean activateDayNight = false;
        if (dayNight != null) {
            activateDayNight = Boolean.parseBoolean(dayNight);
        }

        if (activateDayNight && isNightHour()) {
            return true;
        }

        return false;
    }

    private boolean isNightHour() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 0 to 6 and 18 to 23 count as night: 6:59 gives hour 6 and is night, 7:00 is day,
        // 17:59 is day and 18:00 is night again.
        if (hour <= 6 || hour >= 18) {
            return true;
        }

        return false;
    }

    public static boolean isWhite() {
        return currentTheme == ThemeType.White;
    }

    public static boolean isGrayTheme() {
        return currentTheme == ThemeType.Grey;
    }

    /**
     * True when the device has animations switched off (an animator duration scale of 0), so
     * views act at once instead of at the end of their click animation.
     */
    public static boolean isAnimationDisabled() {
        return context != null && Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    /**
     * Any palette theme: neither the white nor the dark one.
     */
    public static boolean isColoredTheme() {
        return !isDark() && !isWhite();
    }

    private void applyTheme(ThemeType t) {
        currentTheme = t;
        // While night mode is active the Activity's style is left unchanged, but currentTheme has
        // already moved, so isDark, isWhite and the color getters follow the new choice.
        if (!isNightModeApplied()) {
            context.setTheme(currentTheme.getStyleRes());
        }
    }

    public void applySettings(ThemeType themeType, boolean activateDayNight, boolean activateDarkMode) {
        int primaryColor;
        // With a theme, it is applied and saved along with both flags. With null, the saved name
        // becomes currentTheme, or Grey when none is saved. setTheme is not called, and only the
        // flags are saved.
        if (themeType != null) {
            ThemeManager.this.applyTheme(themeType);
            AppPrefs.putGlobalString("setting-theme-type", themeType.name());
            AppPrefs.putGlobalBoolean("setting-theme-day-night", activateDayNight);
            AppPrefs.putGlobalBoolean("setting-theme-dark-mode", activateDarkMode);

            primaryColor = themeType.getPrimaryColor();
        } else {
            String themeTypeName = AppPrefs.getGlobalString("setting-theme-type", null);
            if (themeTypeName == null) {
                currentTheme = ThemeType.Grey;
            } else {
                currentTheme = ThemeType.valueOf(themeTypeName);
            }
            AppPrefs.putGlobalBoolean("setting-theme-day-night", activateDayNight);
            AppPrefs.putGlobalBoolean("setting-theme-dark-mode", activateDarkMode);

            primaryColor = currentTheme.getPrimaryColor();
        }

        AppPrefs.putGlobalInt("setting-theme-color", primaryColor);
        // Signals the change to whoever later checks isDirty and resets it with setDirty.
        this.dirty = true;
    }

    public int adjustColorBrightness(int color, float factor) {
        int red, green, blue;
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);

        // A negative factor scales each channel toward 0; a positive one moves it toward 255 by
        // that fraction of the gap. For rgb(100,150,200), factor -0.5 gives rgb(50,75,100). Factor
        // 0.5 gives red 100+155*0.5 = 177 after the int cast, then green 202 and blue 227.
        if (factor < 0.0f) {
            red = (int) (red + ((float) red) * factor);
            green = (int) (green + ((float) green) * factor);
            blue = (int) (blue + ((float) blue) * factor);

        } else {
            red = (int) (red + (255 - red) * factor);
            green = (int) (green + (255 - green) * factor);
            blue = (int) (blue + (255 - blue) * factor);
        }

        // Factors beyond -1 or 1 overshoot: factor 2 turns red 100 into 410, and factor -2 turns
        // it into -100. So each channel is clamped to 0..255 here and in the three lines after
        // these checks.
        if (red > 255) {
            red = 255;
        }

        if (green > 255) {
            green = 255;
        }

        if (blue > 255) {
            blue = 255;
        }

        blue = blue < 0 ? 0 : blue;
        green = green < 0 ? 0 : green;
        red = red < 0 ? 0 : red;

        // Color.rgb builds an opaque color, so any alpha in the input is dropped.
        return Color.rgb(red, green, blue);
    }

    public int primaryColorOf(ThemeType color) {
        return color.getPrimaryColor();
    }

    public int[] getAllPrimaryColors() {
        // Colors come out in ThemeType declaration order, so index i of the 16-element array
        // matches ThemeType.values()[i].
        ThemeType t[] = ThemeType.values();
        int[] colors = new int[t.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = t[i].getPrimaryColor();
        }

        return colors;
    }

    public int getTranslucentColor() {
        // The dark theme returns MainActivity's primary color unchanged; every other theme returns
        // its precomputed translucent light color.
        if (isDark()) {
            return MainActivity.getThemeColorPrimary();
        } else {
            return currentTheme.translucentColor;
        }
    }

    public static ThemeType getCurrentTheme() {
        return currentTheme;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void onThemeColorChanged(int primaryColor) {
    }

    public void applyDefaultTheme() {
        // Grey's name is passed as the fallback for a missing default; when the value read is
        // empty, Grey is kept and also saved as the current theme.
        String defaultThemeTypeName = AppPrefs.getGlobalString("setting-default-theme-type", ThemeType.Grey.name());
        String dayNight = AppPrefs.getGlobalString("setting-theme-day-night", null);
        boolean activateDarkMode = AppPrefs.getBooleanPref("setting-theme-dark-mode", false);
        ThemeType theme = ThemeType.Grey;
        if (!TextUtils.isEmpty(defaultThemeTypeName)) {
            theme = ThemeType.valueOf(defaultThemeTypeName);
        } else {
            AppPrefs.putGlobalString("setting-theme-type", theme.name());
        }

        // The dark-mode value read above is replaced here: dark mode is on exactly when the
        // default theme is Dark.
        activateDarkMode = theme.name().equals(ThemeType.Dark.name());
        // A null day-night value parses to false; applySettings then persists theme and flags and
        // sets dirty.
        ThemeManager.getInstance().applySettings(theme, Boolean.parseBoolean(dayNight), activateDarkMode);
    }

    /**
     * Each constant pairs a style resource with six color resources, given in the order primary,
     * primary dark, medium, light, light background, accent.
     */
    public enum ThemeType {
        Indigo(R.style.IndigoTheme,
                R.color.colorPrimaryIndigo,
                R.color.colorPrimaryDarkIndigo,
                R.color.colorMediumIndigo,
                R.color.colorLightIndigo,
                R.color.colorBgLightIndigo,
                R.color.colorAccentIndigo),

        Red(R.style.RedTheme,
                R.color.colorPrimaryRed,
                R.color.colorPrimaryDarkRed,
                R.color.colorMediumRed,
                R.color.colorLightRed,
                R.color.colorBgLightRed,
                R.color.colorAccentRed),


        Pink(R.style.PinkTheme,
                R.color.colorPrimaryPink,
                R.color.colorPrimaryDarkPink,
                R.color.colorMediumPink,
                R.color.colorLightPink,
                R.color.colorBgLightPink,
                R.color.colorAccentPink),

        Purple(R.style.PurpleTheme,
                R.color.colorPrimaryPurple,
                R.color.colorPrimaryDarkPurple,
                R.color.colorMediumPurple,
                R.color.colorLightPurple,
                R.color.colorBgLightPurple,
                R.color.colorAccentPurple),

        Blue(R.style.BlueTheme,
                R.color.colorPrimaryBlue,
                R.color.colorPrimaryDarkBlue,
                R.color.colorMediumBlue,
                R.color.colorLightBlue,
                R.color.colorBgLightBlue,
                R.color.colorAccentBlue),

        Cyan(R.style.CyanTheme,
                R.color.colorPrimaryCyan,
                R.color.colorPrimaryDarkCyan,
                R.color.colorMediumCyan,
                R.color.colorLightCyan,
                R.color.colorBgLightCyan,
                R.color.colorAccentCyan),

        Teal(R.style.TealTheme,
                R.color.colorPrimaryTeal,
                R.color.colorPrimaryDarkTeal,
                R.color.colorMediumTeal,
                R.color.colorLightTeal,
                R.color.colorBgLightTeal,
                R.color.colorAccentTeal),

        Green(R.style.GreenTheme,
                R.color.colorPrimaryGreen,
                R.color.colorPrimaryDarkGreen,
                R.color.colorMediumGreen,
                R.color.colorLightGreen,
                R.color.colorBgLightGreen,
                R.color.colorAccentGreen),

        Lime(R.style.LimeTheme,
                R.color.colorPrimaryLime,
                R.color.colorPrimaryDarkLime,
                R.color.colorMediumLime,
                R.color.colorLightLime,
                R.color.colorBgLightLime,
                R.color.colorAccentLime),

        Yellow(R.style.YellowTheme,
                R.color.colorPrimaryYellow,
                R.color.colorPrimaryDarkYellow,
                R.color.colorMediumYellow,
                R.color.colorLightYellow,
                R.color.colorBgLightYellow,
                R.color.colorAccentYellow),

        Amber(R.style.AmberTheme,
                R.color.colorPrimaryAmber,
                R.color.colorPrimaryDarkAmber,
                R.color.colorMediumAmber,
                R.color.colorLightAmber,
                R.color.colorBgLightAmber,
                R.color.colorAccentAmber),

        Orange(R.style.OrangeTheme,
                R.color.colorPrimaryOrange,
                R.color.colorPrimaryDarkOrange,
                R.color.colorMediumOrange,
                R.color.colorLightOrange,
                R.color.colorBgLightOrange,
                R.color.colorAccentOrange),

        Brown(R.style.BrownTheme,
                R.color.colorPrimaryBrown,
                R.color.colorPrimaryDarkBrown,
                R.color.colorMediumBrown,
                R.color.colorLightBrown,
                R.color.colorBgLightBrown,
                R.color.colorAccentBrown),

        Grey(R.style.GreyTheme,
                R.color.colorPrimaryGrey,
                R.color.colorPrimaryDarkGrey,
                R.color.colorMediumGrey,
                R.color.colorLightGrey,
                R.color.colorBgLightGrey,
                R.color.colorAccentGrey),

        White(R.style.WhiteTheme,
                R.color.colorPrimaryWhite,
                R.color.colorPrimaryDarkWhite,
                R.color.colorMediumWhite,
                R.color.colorLightWhite,
                R.color.colorBgLightWhite,
                R.color.colorAccentWhite),

        Dark(R.style.NightTheme,
                R.color.colorPrimaryNight,
                R.color.colorPrimaryDarkNight,
                R.color.colorMediumNight,
                R.color.colorLightNight,
                R.color.colorBgLightNight,
                R.color.colorAccentNight);

        private final int styleRes;
        private final int primaryColor;
        private final int primaryDarkColor;
        private final int mediumColor;
        private final int backgroundColor;
        private final int lightColor;
        private final int accentColor;
        private final int translucentColor;

        ThemeType(int styleRes, int primaryColorRes, int primaryDarkColorRes, int mediumColorRes, int lightColorRes, int backgroundLightRes, int accentRes) {
            this.styleRes = styleRes;
            // Colors are resolved through AppUtils once, when the enum class is initialized, and
            // kept in final fields from then on.
            this.primaryColor = AppUtils.getThemeColor(primaryColorRes);
            this.primaryDarkColor = AppUtils.getThemeColor(primaryDarkColorRes);
            this.mediumColor = AppUtils.getThemeColor(mediumColorRes);
            this.backgroundColor = AppUtils.getThemeColor(backgroundLightRes);
            this.lightColor = AppUtils.getThemeColor(lightColorRes);
            this.accentColor = AppUtils.getThemeColor(accentRes);
            // Alpha 68 out of 255 is about 27% opacity over the light color's RGB.
            this.translucentColor = Color.argb(68, Color.red(this.lightColor), Color.green(this.lightColor), Color.blue(this.lightColor));
        }

        public int getPrimaryColor() {
            return this.primaryColor;
        }

        public int getAccentColor() {
            return this.accentColor;
        }

        public int getBackgroundColor() {
            return this.backgroundColor;
        }

        public int getPrimaryDarkColor() {
            return this.primaryDarkColor;
        }

        public int getLightColor() {
            return this.lightColor;
        }

        public int getMediumColor() {
            return this.mediumColor;
        }

        /**
         * Package-private; applyTheme reads it to call setTheme.
         */
        int getStyleRes() {
            return styleRes;
        }
    }

    public void tintWindow(Window window) {
        if (window == null) {
            return;
        }

        // The dark theme tints with the secondary color; every other theme uses the accent color.
        int color = isDark() ? MainActivity.getSecondaryColor() : MainActivity.getThemeColorAccent();

        // LightingColorFilter multiplies each RGB channel by the first value and adds the second,
        // ignoring both alphas. The multiplier's RGB is 0, so the background's own colors are
        // wiped and the decor background shows the chosen color flat, keeping its own alpha.
        LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
        window.getDecorView().getBackground().setColorFilter(filter);

    }

    /**
     * Accepts a color with or without a leading '#'. Color.parseColor takes #RRGGBB or #AARRGGBB
     * and throws IllegalArgumentException otherwise. That case, like an empty string, sets
     * customThemeColor to -2. dirty is set only when a parsed color differs from the stored one.
     */
    public void setCustomColor(String color) {
        int _color = 0;
        try {
            if (!TextUtils.isEmpty(color)){

                // A bare value such as FF8800 becomes #FF8800 before parsing.
                if (!color.startsWith("#")) {
                    color = "#" + color;
                }
                _color = Color.parseColor(color);

                if (MainActivity.customThemeColor != _color) {
                    MainActivity.customThemeColor = _color;
                    dirty = true;
                }

            }else{
                MainActivity.customThemeColor = -2;
            }

        } catch (Exception e) {
            // Any parse failure shows a localized toast before the fallback value is stored.
            String message = LanguageManager.getLocalized("", "Invalid color format. Please try as #AARRGGBB format");
            ToastHelper.showToastWithDuration(message, -1);
            MainActivity.customThemeColor = -2;
        }

    }

}
