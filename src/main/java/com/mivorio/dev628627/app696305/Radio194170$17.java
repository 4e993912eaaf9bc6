package com.mivorio.dev628627.app696305;

final class Radio194170$17 implements Runnable {
	final Radio194170 radio;
	final AudioItem item;

	Radio194170$17(Radio194170 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so that it does not stay open under dialog 2.
		radio.removeDialog(3);
		Radio194170.dismissProgressDialog(radio);

		Radio194170.showInfoView(radio);
		// This is the fallback when metadata could not be read: only the item's own title and
		// description are shown, and every other field is cleared.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio194170.formatTrackInfoDescription(radio);
		radio.showingTrackInfo = true;

		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
