package com.dradario.teloletbuskekinian;

/** Hears the tags of a track file; info is null when none could be read. */
interface InfoCallback {
    void onInfoLoaded(TrackInfo info);
}
