/*
 * Runnable that fills the owner's track info fields from an AudioItem alone, with artist, album,
 * year and shoutcast blanked, then closes dialog 3 and opens dialog 2.
 */
package com.dradario.teloletbuskekinian;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio156602 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio156602 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // showingTrackInfo is set before showDialog so it is already true when dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
