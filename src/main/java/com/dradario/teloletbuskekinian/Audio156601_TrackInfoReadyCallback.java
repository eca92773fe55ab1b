/*
 * Fills the owner's track-info fields once info is loaded, then shows the track-info dialog. Title
 * and description always come from the item; artist, album and year come from the result, or are
 * blank when it is null. The temporary item is cleared only after the fields are set.
 */
package com.dradario.teloletbuskekinian;

final class Audio156601_TrackInfoReadyCallback implements InfoCallback
{
	final Audio156601 owner;
	final AudioItem item;

	Audio156601_TrackInfoReadyCallback(Audio156601 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackFileInfo)
	{
		owner.removeDialog(Audio156601.GETTING_TRACK_INFO_DIALOG);
		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;

		if (trackFileInfo != null)
		{
			owner.trackInfoArtist = trackFileInfo.artist;
			owner.trackInfoAlbum = trackFileInfo.album;
			owner.trackInfoYear = trackFileInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoUI();
		owner.showingTrackInfo = true;
		owner.clearTempAudioItem();
		owner.showDialog(Audio156601.TRACK_INFO_DIALOG);
	}
}
