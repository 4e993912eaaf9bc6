/*
 * Shows dialog 2 for one item using only the item's own title and description, with artist, album,
 * year and stream fields blanked, then logs an analytics event for this fallback.
 */
package com.mivorio.dev628627.app696305;

final class Radio194182ShowTrackInfoFallback implements Runnable {

	final AudioItem item;
	final Radio194182 outer;
	Radio194182ShowTrackInfoFallback(Radio194182 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.updateTrackInfoUi();
		// The fields are set after updateTrackInfoUi, and refreshTrackInfoViews pushes them to the
		// views before the dialog opens.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent(
				"Radio", 
				"Show Track Info", 
				"Error (AssetFileDescriptor)");
	}
}
