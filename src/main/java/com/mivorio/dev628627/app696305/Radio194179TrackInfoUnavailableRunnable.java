/*
 * Closes dialog 3 on the given Radio194179 activity and shows the unable-to-get-track-info text as
 * a long toast, with the activity as context.
 */
package com.mivorio.dev628627.app696305;

import android.widget.Toast;

final class Radio194179TrackInfoUnavailableRunnable
  implements Runnable
{
  final Radio194179 radio;

  Radio194179TrackInfoUnavailableRunnable(Radio194179 activity)
  {
    radio = activity;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // No track info fields are changed.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
