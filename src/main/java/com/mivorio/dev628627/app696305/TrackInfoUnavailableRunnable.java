/*
 * Removes dialog 3 from the given Radio194181 and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Radio194181 radio;

	TrackInfoUnavailableRunnable(Radio194181 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
