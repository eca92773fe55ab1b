package com.dradario.teloletbuskekinian;

/** The tags of a track file that the older track-info helpers show. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
