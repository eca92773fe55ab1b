/*
 * Replaces the getting-track-info dialog of Audio156600 with its track info dialog, filled only
 * from the item's own title and description.
 */
package com.dradario.teloletbuskekinian;

final class Audio156600_ShowTrackInfoRunnable implements Runnable {

    final Audio156600 audio;
    final AudioItem item;

    Audio156600_ShowTrackInfoRunnable(Audio156600 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio156600.DIALOG_GETTING_TRACK_INFO);
        this.audio.hideTrackInfoProgress();
        this.audio.refreshTrackInfoDisplay();
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and stream status are blanked so nothing from an earlier track is
        // shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio156600.DIALOG_TRACK_INFO);
    }
}
