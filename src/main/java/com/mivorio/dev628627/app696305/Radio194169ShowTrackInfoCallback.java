package com.mivorio.dev628627.app696305;

/**
 * Receives the outcome of resolving stream info for one item and passes a resolved result to the
 * activity.
 */
final class Radio194169ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener {
    final /* synthetic */ Radio194169 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio194169ShowTrackInfoCallback(Radio194169 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadTrackInfoHtml; every other error code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadTrackInfoHtml = message;
            default:
        }
    }
}
