/*
 * Fills the radio's shared track-info fields from the current item and an optional media metadata
 * object, then rebuilds its adapter, refreshes playback UI, swaps dialog 3 for dialog 2 and logs
 * the event.
 */
package com.mivorio.dev628627.app696305;

final class MetadataTrackInfoListener implements TrackInfoListener {
    final Radio194177 radio;
    final AudioItem item;

    MetadataTrackInfoListener(Radio194177 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.hideRefreshAction();
        radio.trackInfoTitle = item.title;
        // Null metadata writes empty strings, so artist, album and year left over from an earlier
        // track on the shared radio fields are not shown.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared on this path, since the data here comes from media metadata and not from
        // stream info.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after every field is set and before the dialog is shown, so the dialog lists the
        // new values.
        radio.setupAdapter();
        radio.showingTrackInfo = true;
        radio.refreshPlaybackUi();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
