/*
 * Removes dialog 3 from Radio194172 and shows unable_to_get_track_info as a long toast, changing
 * no track info field.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194172TrackInfoUnavailableRunnable implements Runnable {

	final Radio194172 radio;
	
	Radio194172TrackInfoUnavailableRunnable(Radio194172 activity) {
		radio = activity;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
