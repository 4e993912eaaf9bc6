/*
 * Removes dialog 3 from Radio194170 and shows unable_to_get_track_info as a long toast, changing
 * no track info field.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194170TrackInfoUnavailableRunnable implements Runnable {
	final Radio194170 radio;

	Radio194170TrackInfoUnavailableRunnable(Radio194170 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
