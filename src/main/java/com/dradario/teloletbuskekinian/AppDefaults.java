package com.dradario.teloletbuskekinian;

import android.content.Context;

/** Defaults the screens fall back to when nothing else was chosen. */
final class AppDefaults {

    private AppDefaults() {
    }

    /** The app's theme, the style a screen uses when none was chosen. */
    static int getDefaultStyle(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's name, shared when nothing is playing; it reads the same in every style. */
    static String getAppName(Context context, int style) {
        return context.getString(R.string.app_name);
    }
}
