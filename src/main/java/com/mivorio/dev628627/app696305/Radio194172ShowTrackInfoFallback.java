/*
 * Opens dialog 2 on Radio194172 with only the AudioItem's title and description; artist, album,
 * year and Shoutcast are blanked.
 */
package com.mivorio.dev628627.app696305;

final class Radio194172ShowTrackInfoFallback implements Runnable {

	final Radio194172 radio;
	
	final AudioItem item;
	
	Radio194172ShowTrackInfoFallback(Radio194172 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}
	
	@Override
	public final void run () {
		radio.removeDialog(3);
		
		radio.stopRefreshSpinner();
		// updateNowPlaying runs before the fields and showingTrackInfo are set, unlike the
		// listener, which calls it after them.
		radio.updateNowPlaying();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setupPlaylistView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
