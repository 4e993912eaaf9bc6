/*
 * Fills Radio194170's track info fields from an AudioItem and any TrackMetadata delivered for it,
 * rebuilds the playlist adapter and opens dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194170ShowTrackInfoListener implements TrackInfoListener {
	final Radio194170 radio;
	final AudioItem item;

	Radio194170ShowTrackInfoListener(Radio194170 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata data) {
		radio.removeDialog(3);
		radio.hideRefreshSpinner();

		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty instead of keeping an earlier track's
		// values.
		if (data != null) {
			radio.trackInfoArtist = data.artist;
			radio.trackInfoAlbum = data.album;
			radio.trackInfoYear = data.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setupPlaylistAdapter();
		radio.showingTrackInfo = true;

		// Runs after showingTrackInfo is set to true; the fallback calls it before writing any
		// field.
		radio.updateNowPlaying();
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}

}
