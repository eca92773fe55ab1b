/*
 * Shows the track-info dialog for an item using only its title and description, blanking the
 * artist, album, year and shoutcast fields; the progress dialog is removed and the owner's fields
 * are set before the UI refresh and showDialog.
 */
package com.dradario.teloletbuskekinian;

final class Audio156601_ShowTrackInfoRunnable implements Runnable
{
	final Audio156601 owner;
	final AudioItem item;

	Audio156601_ShowTrackInfoRunnable(Audio156601 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio156601.GETTING_TRACK_INFO_DIALOG);
		owner.clearTrackInfo();
		owner.clearTempAudioItem();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoUI();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio156601.TRACK_INFO_DIALOG);
	}
}
