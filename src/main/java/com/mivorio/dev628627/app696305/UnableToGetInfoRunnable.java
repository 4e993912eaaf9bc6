/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message, using the
 * radio as its context.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio194177 radio;

    UnableToGetInfoRunnable(Radio194177 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
