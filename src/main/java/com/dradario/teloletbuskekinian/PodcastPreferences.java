package com.dradario.teloletbuskekinian;

import android.content.Context;

/** The player settings of the audio screens. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app offers no other player than streaming. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
