package com.dradario.teloletbuskekinian;

/**
 * Shows only the title and description from the item, with the other fields blank.
 */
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
		owner.removeDialog(3); //retrievingTrackInfo
		owner.clearTrackInfo();
		// Clearing the temporary item first is harmless because item is held in this field.
		owner.clearTempAudioItem();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoUI();
		owner.showingTrackInfo = true;
		owner.showDialog(2); //trackInfo
	}
}
