/*
 * Closes dialog 3 on the Radio194167 activity and shows the unable_to_get_track_info string in a
 * long toast, leaving every track info field unchanged.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194167TrackInfoUnavailableRunnable implements Runnable {
    final Radio194167 radio;

    Radio194167TrackInfoUnavailableRunnable(Radio194167 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
