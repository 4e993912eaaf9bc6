/*
 * Copies an AudioItem's title and description and any loaded TrackMetadata into Radio194171's
 * track info fields, refreshes the playlist view and opens dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194171ShowTrackInfoListener implements TrackInfoListener {
    final Radio194171 owner;
    final AudioItem item;

    Radio194171ShowTrackInfoListener(Radio194171 radio194171, AudioItem audioItem) {
        owner = radio194171;
        item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings instead of keeping the
        // previous track's values.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are filled first so that dialog 2 shows the complete set.
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        // Runs after showingTrackInfo is set to true; the fallback calls updateProgressDisplay
        // before writing any field.
        owner.updateProgressDisplay();
        owner.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
