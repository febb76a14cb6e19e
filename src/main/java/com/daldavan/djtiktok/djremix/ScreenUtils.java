package com.daldavan.djtiktok.djremix;

import android.content.Context;

/**
 * Facts about the device's screen.
 */
public class ScreenUtils {

    /**
     * @param context   Context whose screen is asked about.
     * @return          True for a screen whose smallest width is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @param context   Context whose screen is asked about.
     * @return          Width of the display, in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
