/*
 * Closes dialog 3, blanks artist, album, year and Shoutcast text, and takes the title and
 * description from the captured item. It then opens dialog 2 and logs an error-labelled analytics
 * event.
 */
package com.mivorio.dev628627.app696305;

final class Radio194173ShowTrackInfoFallback implements Runnable {
	final Radio194173 radio;
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideTrackInfoLoading();
		// Called here before the fields are assigned, whereas the metadata listener calls it after
		// them.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.bindTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	final AudioItem item;
	
	Radio194173ShowTrackInfoFallback(Radio194173 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}
