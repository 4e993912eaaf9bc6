/*
 * Shows the track-info dialog using only the item: the title and description are copied and the
 * artist, album, year and shoutcast fields are blanked, then it logs an "Error
 * (AssetFileDescriptor)" detail.
 */
package com.mivorio.dev628627.app696305;

final class Radio194167ShowTrackInfoFallback implements Runnable {
    final Radio194167 radio; final AudioItem item;

    Radio194167ShowTrackInfoFallback(Radio194167 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.stopRefreshAction();
        // This runs before showingTrackInfo is set to true below, so updateProgressDisplay sees
        // the flag's earlier value.
        this.radio.updateProgressDisplay();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshPlaylistView();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
