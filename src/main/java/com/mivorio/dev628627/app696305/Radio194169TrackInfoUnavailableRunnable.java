/*
 * Removes dialog 3 from Radio194169 and shows unable_to_get_track_info as a long toast; no track
 * info field is touched.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194169TrackInfoUnavailableRunnable implements Runnable {
    final Radio194169 radio;

    Radio194169TrackInfoUnavailableRunnable(Radio194169 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
