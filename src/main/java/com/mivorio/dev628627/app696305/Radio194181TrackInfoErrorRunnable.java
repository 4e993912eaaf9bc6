/*
 * Error path of the track info display. It closes dialog 3 and stops refreshing, then fills the
 * track fields from the item alone, rebuilds the list and opens dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194181TrackInfoErrorRunnable implements Runnable {
	final Radio194181 radio;
	final AudioItem item;

	Radio194181TrackInfoErrorRunnable(Radio194181 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopRefreshing();
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		// Blanked so an earlier track's values do not show; only title and description come from
		// the item.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setupRecyclerList();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
