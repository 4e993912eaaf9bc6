/*
 * Fills the radio's track-info fields when metadata for an item arrives, then shows dialog 2 and
 * logs it.
 */
package com.mivorio.dev628627.app696305;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Radio194178 radio;
	final AudioItem item;
	TrackInfoLoadListener(Radio194178 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		radio.removeDialog(3);
		radio.hideRefreshIcon();
		radio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year are set to empty strings, so they never hold
		// null.
		if(trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else { 
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared so no value from a stream earlier is shown.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.bindPlaylistToList();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		// Every field is assigned before this call.
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
