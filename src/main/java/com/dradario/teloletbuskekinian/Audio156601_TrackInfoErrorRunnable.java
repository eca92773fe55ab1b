/*
 * Removes the progress dialog and shows the unable_to_get_track_info string as a long toast,
 * leaving every track field untouched.
 */
package com.dradario.teloletbuskekinian;

import android.widget.Toast;

final class Audio156601_TrackInfoErrorRunnable implements Runnable
{
	final Audio156601 owner;

	Audio156601_TrackInfoErrorRunnable(Audio156601 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio156601.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
