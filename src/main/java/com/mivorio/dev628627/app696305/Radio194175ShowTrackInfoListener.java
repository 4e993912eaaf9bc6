/*
 * Writes an AudioItem's title and description and any loaded TrackMetadata into Radio194175's
 * track info fields, refreshes the track list and opens dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194175ShowTrackInfoListener implements TrackInfoListener {
    final Radio194175 outer;
    final AudioItem item;

    Radio194175ShowTrackInfoListener(Radio194175 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        // A null metadata blanks artist, album and year so no earlier track's values remain in
        // them.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackList();
        // Set before showDialog(2), matching the order used in Radio194175ShowTrackInfoFallback.
        outer.showingTrackInfo = true;
        // Runs after showingTrackInfo is set to true and before dialog 2 is requested.
        outer.updatePlaybackUi();
        outer.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
