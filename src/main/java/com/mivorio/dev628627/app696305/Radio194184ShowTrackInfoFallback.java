/*
 * Builds the radio's track info from the stored audio item alone when run as a Runnable, blanking
 * artist, album, year and shoutcast text, then refreshes the track list, shows dialog 2 and logs
 * an error detail.
 */
package com.mivorio.dev628627.app696305;

final class Radio194184ShowTrackInfoFallback implements Runnable {
    final Radio194184 radio;
    final AudioItem item;

    Radio194184ShowTrackInfoFallback(Radio194184 radio194184, AudioItem audioItem) {
        this.radio = radio194184;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        this.radio.updatePlayerUi();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackList();
        // Turned on before showDialog(2), so the flag is set when that dialog opens.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
