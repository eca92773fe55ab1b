package com.dradario.teloletbuskekinian;

/**
 * What a track-info task found: a live stream's status (listeners, bitrate, the song now on air)
 * or the tags of a file. empty() stands for "nothing fetched"; the screens compare it with ==.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 0 when the stream is offline. */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    String songTitle = "";

    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song on air, "" when the status page names none. */
    String getSongTitle() {
        return songTitle;
    }

    String getTrackTitle() {
        return trackTitle;
    }

    String getTrackArtist() {
        return trackArtist;
    }

    String getTrackAlbum() {
        return trackAlbum;
    }

    String getTrackYear() {
        return trackYear;
    }

    /** Always "": MediaMetadataRetriever reads no comment tag, so a file brings no description. */
    String getTrackDescription() {
        return "";
    }
}
