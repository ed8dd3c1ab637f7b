/*
 * Two static queries on the context's resources, one reading the screen size class and one the
 * display size. The private constructor keeps the class from being instantiated.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for the track grid.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A large or extra large screen.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size classes SMALL, NORMAL, LARGE and XLARGE rise in value, so this is true for
        // LARGE and XLARGE only.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels when held upright (its shorter side), so that a wider view, as
     * in landscape, fits more columns of the same width.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1920 by 1080 in landscape and 1080 by 1920 upright both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
