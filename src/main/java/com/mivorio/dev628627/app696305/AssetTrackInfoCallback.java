/*
 * Copies received track metadata, together with the item's title and description, into the
 * Radio194174 track-info fields. It then closes dialog 3, shows dialog 2 and logs the metadata
 * case.
 */
package com.mivorio.dev628627.app696305;

final class AssetTrackInfoCallback implements TrackInfoListener {
        AssetTrackInfoCallback(Radio194174 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            radio.removeDialog(3);
            radio.hideRefreshAction();
            // All fields are set before setupPlaylistAdapter, so the UI reads the new values.
            radio.trackInfoTitle = item.title;
            // A null metadata object stores empty strings, not nulls, the same values
            // AssetErrorRunnable writes.
            if (metadata != null) {
                radio.trackInfoArtist = metadata.artist;
                radio.trackInfoAlbum = metadata.album;
                radio.trackInfoYear = metadata.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.setupPlaylistAdapter();
            radio.showingTrackInfo = true;
            // Unlike the error path, the playback UI is refreshed only after the fields and flag
            // are set.
            radio.updatePlaybackUi();
            radio.showDialog(2);
            Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
        }

        final Radio194174 radio;
        final AudioItem item;
    }
