/*
 * Swaps the Audio156600 progress dialog for a long toast saying the track info could not be
 * fetched.
 */
package com.dradario.teloletbuskekinian;

import android.widget.Toast;

final class Audio156600_TrackInfoErrorRunnable implements Runnable {

    final Audio156600 audio;

    Audio156600_TrackInfoErrorRunnable(Audio156600 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio156600.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
