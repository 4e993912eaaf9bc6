/*
 * Removes dialog 3, hides the refresh action and clears every metadata field of Radio194175. It
 * then takes the title and description from the captured item, refreshes the track list and opens
 * dialog 2.
 */
package com.mivorio.dev628627.app696305;

/**
 * Shows the same dialog 2 as Radio194175ShowTrackInfoListener, with only the title and description, and logs a
 * distinct analytics label.
 */
final class Radio194175ShowTrackInfoFallback implements Runnable {
    final Radio194175 outer;
    final AudioItem item;

    Radio194175ShowTrackInfoFallback(Radio194175 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        // Runs before the fields are assigned, whereas the listener calls updatePlaybackUi after
        // them.
        outer.updatePlaybackUi();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
