/*
 * Sends a resolved ShoutcastInfo for one AudioItem to Radio194170.showTrackInfo.
 */
package com.mivorio.dev628627.app696305;

final class Radio194170ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener {
	final Radio194170 radio;
	final AudioItem item;

	Radio194170ShowTrackInfoCallback(Radio194170 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorType) {
		// Codes -1 and -3 share one assignment; any other code reaches the default and leaves
		// lastBadHtml as it was.
		switch (errorType) {
		case -3:
		case -1:
			// Remember the URL that failed
			radio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

}
