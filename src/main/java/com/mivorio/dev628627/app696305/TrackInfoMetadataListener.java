package com.mivorio.dev628627.app696305;

/**
 * Fills the track info fields and shows dialog 2. Null metadata clears artist, album and year to
 * empty strings.
 */
final class TrackInfoMetadataListener implements TrackInfoListener {
        TrackInfoMetadataListener(Radio194174 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            radio.removeDialog(3);
            radio.removeRemoteTrackInfoViews();
            // All fields are set before updateTrackInfoUI, so the UI reads the new values.
            radio.trackInfoTitle = item.title;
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
            radio.updateTrackInfoUI();
            radio.showingTrackInfo = true;
            radio.addOrUpdateTrackInfoViews();
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }

        final Radio194174 radio;
        final AudioItem item;
    }
