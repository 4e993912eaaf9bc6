package com.mivorio.dev628627.app696305;

/**
 * Fallback when metadata cannot be read: it shows the dialog with only the item's title and
 * description, and blanks everything else.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio194177 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio194177 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so only dialog 2 remains on screen.
        radio.removeDialog(3);
        Radio194177.clearTrackInfoState(radio);
        Radio194177.resetTrackInfoControls(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio194177.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
