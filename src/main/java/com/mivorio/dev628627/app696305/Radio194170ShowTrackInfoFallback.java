/*
 * Opens dialog 2 on Radio194170 with the AudioItem's title and description only; artist, album,
 * year and Shoutcast become empty strings.
 */
package com.mivorio.dev628627.app696305;

final class Radio194170ShowTrackInfoFallback implements Runnable {
	final Radio194170 radio;
	final AudioItem item;

	Radio194170ShowTrackInfoFallback(Radio194170 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshSpinner();

		// updateNowPlaying runs before the fields and showingTrackInfo change, whereas the
		// listener calls it afterward.
		radio.updateNowPlaying();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setupPlaylistAdapter();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
