/*
 * Closes dialog 3 on Radio194173 and shows the unable_to_get_track_info string in a long toast,
 * without opening dialog 2.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194173TrackInfoUnavailableRunnable implements Runnable {
	final Radio194173 radio;
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Radio194173TrackInfoUnavailableRunnable(Radio194173 radio)
	{
		super();
		this.radio = radio;
	}
}
