/*
 * Static helpers that read display metrics and a boolean resource from a Context's resources; the
 * class cannot be instantiated.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The display's smaller side in pixels, i.e. its width in portrait, so that a grid turned to
     * landscape gets more columns of about the same width.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean shouldAdaptColumns(Context context) {
        // Being a boolean resource, its value can differ with the device configuration through
        // resource qualifiers.
        return context.getResources().getBoolean(R.bool.adapt_columns);
    }
}
