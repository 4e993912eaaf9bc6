/*
 * Removes dialog 3 from Radio194171 and shows unable_to_get_track_info as a long toast; no track
 * info field changes.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194171TrackInfoUnavailableRunnable implements Runnable {
    final Radio194171 owner;

    Radio194171TrackInfoUnavailableRunnable(Radio194171 radio194171) {
        owner = radio194171;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
