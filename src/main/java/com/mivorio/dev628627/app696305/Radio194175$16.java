package com.mivorio.dev628627.app696305;

final class Radio194175$16 implements TrackInfoListener {
    final Radio194175 outer;
    final AudioItem item;

    Radio194175$16(Radio194175 this$0, AudioItem item) {
        outer = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        outer.removeDialog(3);
        Radio194175.access$5000(outer);
        outer.trackInfoTitle = item.title;
        // Null metadata still shows dialog 2, with artist, album and year blanked so values from a
        // previous track are not shown.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio194175.access$4800(outer);
        // Set before showDialog(2), matching the order used in Radio194175$17.
        outer.showingTrackInfo = true;
        Radio194175.access$5200(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
