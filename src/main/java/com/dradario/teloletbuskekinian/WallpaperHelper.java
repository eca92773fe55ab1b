package com.dradario.teloletbuskekinian;

import android.app.Activity;
import android.content.Intent;

/** How a photo becomes the wallpaper. */
final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /** Offer the system's "Set as" chooser rather than setting the wallpaper directly. */
    static boolean useSetAsChooser() {
        return true;
    }

    /**
     * Whether a screen other than the ATTACH_DATA chooser is offered when no app handles it.
     * There is none: the wallpaper is then set directly from the asset.
     */
    static boolean hasAlternative() {
        return false;
    }

    /** Opens the system's wallpaper picker. */
    static void showAlternative(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
