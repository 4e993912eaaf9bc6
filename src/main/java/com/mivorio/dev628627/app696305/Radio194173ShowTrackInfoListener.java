/*
 * Fills Radio194173's track info fields from an AudioItem and any loaded TrackMetadata, then opens
 * dialog 2.
 */
package com.mivorio.dev628627.app696305;

final class Radio194173ShowTrackInfoListener implements TrackInfoListener {
	final Radio194173 radio;
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.hideTrackInfoLoading();
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty rather than holding an earlier track's
		// values.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.bindTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	/**
	 * Declared after the method that reads it; instance fields are resolved when the method runs,
	 * so the order has no effect.
	 */
	final AudioItem item;
	
	Radio194173ShowTrackInfoListener(Radio194173 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}
