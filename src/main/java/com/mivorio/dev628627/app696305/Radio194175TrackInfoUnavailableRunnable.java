/*
 * Closes dialog 3 on Radio194175 and shows the unable_to_get_track_info string in a long toast. It
 * neither changes track info fields nor opens dialog 2.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194175TrackInfoUnavailableRunnable implements Runnable {
    final Radio194175 outer;

    Radio194175TrackInfoUnavailableRunnable(Radio194175 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
