/*
 * Tells the Radio194183 activity's user that track info is unavailable. Every track info field and
 * showingTrackInfo are left as they are.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194183TrackInfoUnavailableRunnable implements Runnable {
    final Radio194183 outer;

    Radio194183TrackInfoUnavailableRunnable(Radio194183 radio194183) {
        outer = radio194183;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
