package com.dradario.teloletbuskekinian;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio156602 w;

    TrackInfoErrorRunnable(Audio156602 w) {
        this.w = w;
    }

    /**
     * Dismisses dialog 3 without showing dialog 2, so only the toast appears.
     */
    @Override
    public final void run() {
        w.removeDialog(3);
        Toast.makeText(w, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
