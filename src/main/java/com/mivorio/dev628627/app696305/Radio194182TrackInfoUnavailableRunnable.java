package com.mivorio.dev628627.app696305;

import android.widget.Toast;

/**
 * Both calls touch the activity's UI, so this must run on the main thread.
 */
final class Radio194182TrackInfoUnavailableRunnable implements Runnable {

	final Radio194182 outer;
	Radio194182TrackInfoUnavailableRunnable(Radio194182 _outer) {
		outer = _outer; 
	}
	
	@Override
	public final void run() {
		// Dismiss the progress dialog and tell the user no track info is available
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
