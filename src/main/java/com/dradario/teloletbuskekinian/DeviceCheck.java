package com.dradario.teloletbuskekinian;

import android.os.Build;

/** Device facts that decide which photo actions are offered. */
final class DeviceCheck {

    private DeviceCheck() {
    }

    /** Amazon's Fire devices keep their own home screen and do not take a wallpaper. */
    static boolean isWallpaperBlocked() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
