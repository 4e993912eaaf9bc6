package com.mivorio.dev628627.app696305;

/**
 * Fills the track info dialog from media metadata for the item captured when the lookup started.
 */
final class Radio194168ShowTrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Radio194168 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio194168ShowTrackInfoListener(Radio194168 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no metadata the fields are blanked, so nothing from an earlier track stays visible.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared here because this path never has stream info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // All fields must be set before the views are refreshed and dialog 2 is shown.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.updatePlaybackUi();
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
