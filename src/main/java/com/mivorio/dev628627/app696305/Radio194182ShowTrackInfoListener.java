/*
 * Fills the owning Radio194182's track info fields from media metadata for one item, then shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev628627.app696305;

final class Radio194182ShowTrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Radio194182 outer;
	Radio194182ShowTrackInfoListener(Radio194182 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year left blank.
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		// Unlike the fallback, updateTrackInfoUi runs here after the fields are set and
		// showingTrackInfo is true.
		outer.updateTrackInfoUi();
		outer.showDialog(2);
		Analytics.trackEvent(
				"Radio", 
				"Show Track Info", 
				"MediaMetadata");
	}
}
