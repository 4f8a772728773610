/*
 * Two static helpers read the context's display metrics and configuration: one gives the width to
 * size columns against, the other tells when the column count should change.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Display measurements for grids whose span count is given for the display's portrait width.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    // The width the configured span count is meant for: the display's shorter side.
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is the same in either orientation: 1080 x 1920 gives 1080 held upright
        // or turned.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // Columns are adjusted in landscape, where the display is wider than the reference width.
    static boolean shouldAdjustColumns(Context context) {
        // Portrait, square and undefined orientations all give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
