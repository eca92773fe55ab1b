package com.dradario.teloletbuskekinian;

/** The tags of a track file that the older track-info helpers show. */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /** The artist, album and year of a file's tags. */
    TrackInfo(StreamMetadata tags) {
        artist = tags.getTrackArtist();
        album = tags.getTrackAlbum();
        year = tags.getTrackYear();
    }
}
