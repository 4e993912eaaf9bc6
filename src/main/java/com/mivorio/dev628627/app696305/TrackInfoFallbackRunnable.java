package com.mivorio.dev628627.app696305;

/**
 * The same display as the metadata path, but with empty artist, album and year. A separate
 * analytics label records the fallback.
 */
final class TrackInfoFallbackRunnable implements Runnable {
        TrackInfoFallbackRunnable(Radio194174 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.removeRemoteTrackInfoViews();
            radio.addOrUpdateTrackInfoViews();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoUI();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        final Radio194174 radio;
        final AudioItem item;
    }
