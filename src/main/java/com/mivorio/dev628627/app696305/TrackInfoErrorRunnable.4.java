package com.mivorio.dev628627.app696305;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio194181 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio194181 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearLoadTrackInfo();
		radio.autoHideTrackInfoTimer();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.cancelHideTrackInfoTimer();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
