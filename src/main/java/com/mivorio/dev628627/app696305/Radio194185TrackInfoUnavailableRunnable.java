/*
 * Closes dialog 3 on the Radio194185 owner and shows the unable-to-get-track-info text as a long
 * toast, with the owner as the toast's context.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194185TrackInfoUnavailableRunnable implements Runnable {
    final Radio194185 owner;

    Radio194185TrackInfoUnavailableRunnable(Radio194185 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // No track info fields are changed on this path.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
