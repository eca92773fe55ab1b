/*
 * Callback that fills the owner's track info fields from loaded TrackInfo plus the item's title
 * and description, then shows dialog 2; unlike ShowTrackInfoRunnable, it prepares the dialog after
 * refreshing the views.
 */
package com.dradario.teloletbuskekinian;

final class TrackInfoReadyCallback implements InfoCallback {

    final Audio156602 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Audio156602 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
