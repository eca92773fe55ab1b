package com.dradario.teloletbuskekinian;

final class TrackInfoReadyCallback implements InfoCallback {

    final Audio156602 w;
    final AudioItem item;

    TrackInfoReadyCallback(Audio156602 w, AudioItem item) {
        this.w = w;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Artist, album and year are cleared when info is null, so values from a previously shown
        // track never linger. The fields are filled before the dialog is shown.
        w.removeDialog(3);
        w.hideTrackInfoProgress();
        w.trackInfoTitle = item.title;
        if (info != null) {
            w.trackInfoArtist = info.artist;
            w.trackInfoAlbum = info.album;
            w.trackInfoYear = info.year;
        } else {
            w.trackInfoArtist = "";
            w.trackInfoAlbum = "";
            w.trackInfoYear = "";
        }
        w.trackInfoShoutcast = "";
        w.trackInfoDescription = item.description;
        w.refreshTrackInfoViews();
        w.showingTrackInfo = true;
        w.prepareTrackInfoDialog();
        w.showDialog(2);
    }
}
