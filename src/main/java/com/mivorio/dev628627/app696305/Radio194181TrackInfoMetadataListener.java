/*
 * Receives a track's metadata and swaps dialog 3 for dialog 2. Title and description come from the
 * item, while artist, album and year come from the metadata.
 */
package com.mivorio.dev628627.app696305;

final class Radio194181TrackInfoMetadataListener implements TrackInfoListener {
	final Radio194181 radio;
	final AudioItem item;

	Radio194181TrackInfoMetadataListener(Radio194181 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata md) {
		radio.removeDialog(3);
		radio.stopRefreshing();
		radio.trackInfoTitle = item.title;
		// Null metadata still opens dialog 2, with artist, album and year set to empty strings.
		if (md != null) {
			radio.trackInfoArtist = md.artist;
			radio.trackInfoAlbum = md.album;
			radio.trackInfoYear = md.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Runs only after every field is set, so the list shows this track's values.
		radio.setupRecyclerList();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
