/*
 * Shows the track-info dialog when metadata could not be read. Only the item's title and
 * description are set, artist, album, year and stream fields are blanked, dialog 3 is swapped for
 * dialog 2 and the event is logged with an error label.
 */
package com.mivorio.dev628627.app696305;

final class Radio194177TrackInfoErrorRunnable implements Runnable {
    final Radio194177 radio;
    final AudioItem item;

    Radio194177TrackInfoErrorRunnable(Radio194177 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideRefreshAction();
        // Unlike the metadata path, the playback UI is refreshed here before the track fields are
        // reassigned.
        radio.refreshPlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setupAdapter();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
