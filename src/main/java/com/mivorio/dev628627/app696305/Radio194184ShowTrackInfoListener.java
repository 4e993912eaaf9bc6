/*
 * Fills the radio's track-info fields when a track's file tags arrive: title and description from
 * the stored audio item, artist, album and year from the tags, then refreshes the track list and
 * player UI and shows dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194184ShowTrackInfoListener implements TrackInfoListener {
    final Radio194184 radio;
    final AudioItem item;

    Radio194184ShowTrackInfoListener(Radio194184 radio194184, AudioItem audioItem) {
        this.radio = radio194184;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        this.radio.trackInfoTitle = this.item.title;
        // Null means no tags were read and yields empty strings; non-null fields are copied as
        // they are, so a missing tag stays null.
        if (trackMetadata != null) {
            this.radio.trackInfoArtist = trackMetadata.artist;
            this.radio.trackInfoAlbum = trackMetadata.album;
            this.radio.trackInfoYear = trackMetadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackList();
        this.radio.showingTrackInfo = true;
        this.radio.updatePlayerUi();
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
