/*
 * Runs once track info arrives: it fills the owner's fields with the AudioItem's title and
 * description plus the artist, album and year from the TrackInfo, then refreshes the view and
 * shows dialog 2.
 */
package com.dradario.teloletbuskekinian;

final class Audio156603_TrackInfoReadyCallback implements InfoCallback {

	final Audio156603 owner;
	final AudioItem item;

	Audio156603_TrackInfoReadyCallback(final Audio156603 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.trackInfoTitle = item.title;
		// A null info blanks the artist, album and year, so the dialog still opens with the item's
		// own title and description.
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
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}

}
