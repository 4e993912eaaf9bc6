package com.mivorio.dev628627.app696305;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Radio194168TrackInfoUnavailableRunnable implements Runnable {
    final /* synthetic */ Radio194168 this$0;

    Radio194168TrackInfoUnavailableRunnable(Radio194168 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
