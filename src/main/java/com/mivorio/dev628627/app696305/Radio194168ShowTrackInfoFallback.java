/*
 * Opens dialog 2 for an AudioItem showing only its title and description; every other track info
 * field is blanked.
 */
package com.mivorio.dev628627.app696305;

final class Radio194168ShowTrackInfoFallback implements Runnable {
    final Radio194168 radio;
    final AudioItem item;

    Radio194168ShowTrackInfoFallback(Radio194168 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshAction();
        // Here updatePlaybackUi runs before any field is written or showingTrackInfo is set; the
        // listener calls it afterward.
        this.radio.updatePlaybackUi();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The Error label tells this path apart from the MediaMetadata event the listener logs.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
