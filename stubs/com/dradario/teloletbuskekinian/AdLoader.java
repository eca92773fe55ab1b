/*
 * Stand-in for the ad service. The app has no ad network here: nothing is loaded and the
 * screens' ad containers are hidden.
 */
package com.dradario.teloletbuskekinian;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
