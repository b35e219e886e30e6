package com.pelvino.triton.apputils;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.pelvino.triton.R;

/**
 * init must run before dpToPx or getScreenInfo. Until then density stays 0, so dpToPx returns 0,
 * and activity stays null.
 */
public class ScreenUtils {
    static private Activity activity = null;
    static public boolean isXLarge = false, isLarge = false, isNormalOrSmall = false;
    static private String screenSize = "normal";
    static private float density;

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int dpToPx(int dp){
        // Rounds to the nearest pixel: 2 dp at density 2.625 gives 5.25 + 0.5, truncated to 5.
        return (int) (dp * density + 0.5f);
    }

    public static ScreenInfo getScreenInfo() {
        ScreenInfo info = new ScreenInfo();
        DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(display);

        info.height = display.heightPixels;
        info.width = display.widthPixels;
        // A square display counts as portrait.
        info.orientation = info.width > info.height ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

        return info;
    }

    static public void init(Activity a) {
        activity = a;
        screenSize = a.getResources().getString(R.string.screen_size);
        density = a.getResources().getDisplayMetrics().density;
        getScreenInfo();

        // Only the exact strings "xlarge", "large", "normal" or "small" set a flag. Any other
        // value leaves all three false.
        isXLarge = screenSize.compareTo("xlarge") == 0;
        isLarge = screenSize.compareTo("large") == 0;
        isNormalOrSmall = screenSize.compareTo("normal") == 0 || screenSize.compareTo("small") == 0;
    }

    static public class ScreenInfo {
        public int height;
        public int width;
        public int orientation;

        public boolean isLandscape() {
            return orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
