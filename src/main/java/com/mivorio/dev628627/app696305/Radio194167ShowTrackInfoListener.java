/*
 * Fills the track info fields of Radio194167 from one AudioItem plus the TrackMetadata delivered
 * for it, refreshes the playlist view and opens dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194167ShowTrackInfoListener implements TrackInfoListener {
    final Radio194167 radio; final AudioItem item;

    Radio194167ShowTrackInfoListener(Radio194167 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.stopRefreshAction();
        this.radio.trackInfoTitle = this.item.title;
        // A null metadata blanks artist, album and year instead of keeping an earlier track's
        // values in those fields.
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
        this.radio.refreshPlaylistView();
        this.radio.showingTrackInfo = true;
        this.radio.updateProgressDisplay();
        // showDialog(2) comes only after every field and showingTrackInfo have been set, so the
        // dialog is opened on the complete set of values.
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
