/*
 * Runnable that removes dialog 3 and reports that track info could not be found in a long toast.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194178UnableToGetTrackInfoRunnable implements Runnable {
	final Radio194178 radio;
	Radio194178UnableToGetTrackInfoRunnable(Radio194178 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		final Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
