package com.dradario.teloletbuskekinian;

import android.app.Activity;
import android.content.Intent;

/** Opens a content screen from an index screen. */
final class ContentLauncher {

    private ContentLauncher() {
    }

    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
