/*
 * Reports unavailable track info on a Radio194184 activity. Unlike the fallback and listener
 * paths, it sets no track info field and never opens dialog 2.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194184TrackInfoUnavailableRunnable implements Runnable {
    final Radio194184 radio;

    Radio194184TrackInfoUnavailableRunnable(Radio194184 radio194184) {
        this.radio = radio194184;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, then a long toast is shown.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
