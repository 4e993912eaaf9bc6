/*
 * Closes dialog 3 on the Radio194180 activity and shows the unable-to-get-track-info string as a
 * long toast; no track info field is touched.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194180TrackInfoUnavailableRunnable implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio194180TrackInfoUnavailableRunnable(Radio194180 radio194180)
    {
        radio = radio194180;
    }

    final Radio194180 radio;
}
