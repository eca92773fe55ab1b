package com.dradario.teloletbuskekinian;

/** What the audio cache knows of one track: its state, its file and the playback progress. */
final class CacheItem {

    /** The state of a cached track. Its name() travels in the STATUS extra of STATUS_CHANGE. */
    enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    CacheItemState state = CacheItemState.NONE;
    boolean downloaded;
    String path = "";
    int progress;

    /** A neutral item for a uri the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
