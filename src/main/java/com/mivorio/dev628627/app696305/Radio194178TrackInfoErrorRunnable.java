/*
 * Runnable that fills the radio's track-info fields from the item alone, keeping its title and
 * description and blanking the rest. It then swaps dialog 3 for dialog 2 and logs the error case.
 */
package com.mivorio.dev628627.app696305;

final class Radio194178TrackInfoErrorRunnable implements Runnable {
	final Radio194178 radio;
	final AudioItem item;
	Radio194178TrackInfoErrorRunnable(Radio194178 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshIcon();
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.bindPlaylistToList();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
