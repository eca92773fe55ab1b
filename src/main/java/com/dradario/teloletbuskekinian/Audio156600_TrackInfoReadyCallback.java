/*
 * Runs when track details have loaded: it closes the progress dialog and copies the item's title
 * and description, plus the loaded artist, album and year, into Audio156600. It then redraws the
 * views and opens the track info dialog.
 */
package com.dradario.teloletbuskekinian;

final class Audio156600_TrackInfoReadyCallback implements InfoCallback {

    final Audio156600 audio;
    final AudioItem item;

    Audio156600_TrackInfoReadyCallback(Audio156600 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this.audio.removeDialog(Audio156600.DIALOG_GETTING_TRACK_INFO);
        this.audio.hideTrackInfoProgress();
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            // A null info blanks artist, album and year instead of keeping an earlier track's
            // values.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoDisplay();
        this.audio.showDialog(Audio156600.DIALOG_TRACK_INFO);
    }
}
