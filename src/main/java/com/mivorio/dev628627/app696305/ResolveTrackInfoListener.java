/*
 * Player listener for one item: a resolved result goes to showTrackInfo, and on error the returned
 * page is kept only for codes -3 and -1.
 */
package com.mivorio.dev628627.app696305;

final class ResolveTrackInfoListener implements PlayerCallbacks.PlayerListener {
	final Radio194178 radio;
	final AudioItem item;
	ResolveTrackInfoListener(Radio194178 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResolved(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(String html, int errorCode) {
		switch(errorCode) {
			//Keep the returned page for these error codes
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
				// All other error codes change nothing.
				break;
		}
	}
}
