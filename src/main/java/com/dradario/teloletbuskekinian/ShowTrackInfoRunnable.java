package com.dradario.teloletbuskekinian;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio156602 w;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio156602 w, AudioItem item) {
        this.w = w;
        this.item = item;
    }

    /**
     * Shows only title and description. The other fields are cleared so values from a previous
     * track do not appear.
     */
    @Override
    public final void run() {
        w.removeDialog(3);
        w.hideTrackInfoProgress();
        w.prepareTrackInfoDialog();
        w.trackInfoTitle = item.title;
        w.trackInfoArtist = "";
        w.trackInfoAlbum = "";
        w.trackInfoYear = "";
        w.trackInfoShoutcast = "";
        w.trackInfoDescription = item.description;
        w.refreshTrackInfoViews();
        w.showingTrackInfo = true;
        w.showDialog(2);
    }
}
