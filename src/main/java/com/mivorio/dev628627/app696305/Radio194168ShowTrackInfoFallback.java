package com.mivorio.dev628627.app696305;

/**
 * Fallback when metadata cannot be read: the item's title and description are shown and every
 * metadata field is cleared.
 */
final class Radio194168ShowTrackInfoFallback implements Runnable {
    final /* synthetic */ Radio194168 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio194168ShowTrackInfoFallback(Radio194168 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.updatePlaybackUi();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // The fields and the flag are set before the dialog is shown, so it opens with this item's
        // values.
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
