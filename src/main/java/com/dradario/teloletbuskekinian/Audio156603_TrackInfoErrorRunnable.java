/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the owner.
 */
package com.dradario.teloletbuskekinian;

import android.widget.Toast;

final class Audio156603_TrackInfoErrorRunnable implements Runnable {

	final Audio156603 owner;

	Audio156603_TrackInfoErrorRunnable(final Audio156603 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
