/*
 * Fills the owner's track-info fields from the AudioItem alone and then shows dialog 2. Only the
 * title and description come from the item, and the artist, album, year and shoutcast fields are
 * blanked.
 */
package com.dradario.teloletbuskekinian;

final class Audio156603_ShowTrackInfoRunnable implements Runnable {

	final Audio156603 owner;
	final AudioItem item;

	Audio156603_ShowTrackInfoRunnable(final Audio156603 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
