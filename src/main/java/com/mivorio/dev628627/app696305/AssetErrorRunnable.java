/*
 * Copies an AudioItem's title and description into the Radio194174 track-info fields and blanks
 * artist, album, year and shoutcast. It then refreshes the list and playback UI, replaces dialog 3
 * with dialog 2 and logs the error case.
 */
package com.mivorio.dev628627.app696305;

final class AssetErrorRunnable implements Runnable {
        AssetErrorRunnable(Radio194174 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.hideRefreshAction();
            radio.updatePlaybackUi();
            radio.trackInfoTitle = item.title;
            // Blanking these fields, rather than leaving them, keeps an earlier track's metadata
            // off the dialog.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // Runs after every field is assigned so the rebuilt list shows the values above.
            radio.setupPlaylistAdapter();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
            Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        final Radio194174 radio;
        final AudioItem item;
    }
