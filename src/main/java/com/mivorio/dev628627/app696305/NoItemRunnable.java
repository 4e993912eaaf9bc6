/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info string, with the
 * Radio194174 object as the toast's context.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    NoItemRunnable(Radio194174 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio194174 radio;
}
