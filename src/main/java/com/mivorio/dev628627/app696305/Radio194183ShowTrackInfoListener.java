/*
 * Turns a track's file tags into the radio's track-info fields, title and description from the
 * stored item and artist, album and year from the tags, then updates the list and player UI and
 * shows dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194183ShowTrackInfoListener implements TrackInfoListener {
    final Radio194183 outer;
    final AudioItem item;

    Radio194183ShowTrackInfoListener(Radio194183 radio194183, AudioItem audioitem) {
        outer = radio194183;
        item = audioitem;
    }

    @Override public final void onTrackInfo(TrackMetadata trackmetadata) {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        // Null tags give empty strings; non-null fields are copied as they are, so a missing tag
        // stays null.
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateList();
        outer.showingTrackInfo = true;
        outer.updatePlayerUi();
        outer.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
