/*
 * Handles a failed track info request: removes dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio194176 owner;
	
	TrackInfoErrorRunnable(Radio194176 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
