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
}
