package com.dradario.teloletbuskekinian;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colors and styles from the screen's theme, such as the toolbar theme the controls follow. */
final class ThemeAttributes {
    // Sorted, as obtainStyledAttributes needs.
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeAttributes() {
    }

    /** The color the theme gives attr. */
    static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, Color.BLACK);
        }
        finally {
            values.recycle();
        }
    }

    /** The resource attr refers to, such as a style; 0 when the theme has none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The text colors of a style, read by getColorFromStyle and getSecondaryColorFromStyle. */
    static TypedArray getThemeStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, TEXT_COLORS);
    }

    /** The style's primary text color, the one its icons take. Recycles style. */
    static int getColorFromStyle(TypedArray style) {
        try {
            return style.getColor(0, Color.WHITE);
        }
        finally {
            style.recycle();
        }
    }

    /** The style's secondary text color, or fallback. Recycles style. */
    static int getSecondaryColorFromStyle(TypedArray style, int fallback) {
        try {
            return style.getColor(1, fallback);
        }
        finally {
            style.recycle();
        }
    }
}
