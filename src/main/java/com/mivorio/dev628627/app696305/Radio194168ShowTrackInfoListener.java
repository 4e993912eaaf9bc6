/*
 * Copies an AudioItem's title and description and any loaded TrackMetadata into Radio194168's
 * track info fields, updates the views and opens dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194168ShowTrackInfoListener implements TrackInfoListener {
    final Radio194168 radio;
    final AudioItem item;

    Radio194168ShowTrackInfoListener(Radio194168 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshAction();
        this.radio.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings; the title and
        // description still come from the item.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set to true, whereas the fallback calls updatePlaybackUi
        // before writing any field.
        this.radio.updatePlaybackUi();
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
