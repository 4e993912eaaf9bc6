package com.mivorio.dev628627.app696305;

final class Radio194172ShowTrackInfoListener implements TrackInfoListener {

	final Radio194172 radio;
	
	final AudioItem item;
	
	Radio194172ShowTrackInfoListener(Radio194172 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Dialog 3 is the "getting track info" dialog, dialog 2 shows the track info
		radio.removeDialog(3);
		
		radio.stopRefreshSpinner();
		
		radio.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with the title and description but empty artist,
		// album and year.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared on this path, so text from an earlier track cannot carry over.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The list and the now-playing display are brought up to date before dialog 2 shows.
		radio.setupPlaylistView();
		radio.showingTrackInfo = true;
		radio.updateNowPlaying();
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
