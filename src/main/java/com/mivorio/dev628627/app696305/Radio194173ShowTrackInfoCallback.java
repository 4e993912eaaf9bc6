/*
 * Sends a resolved ShoutcastInfo for one AudioItem to Radio194173.showTrackInfo.
 */
package com.mivorio.dev628627.app696305;

final class Radio194173ShowTrackInfoCallback implements RemoteTrackInfoTask.ResolveCallback {
	final Radio194173 radio;
	@Override
	public final void onResolved(ShoutcastInfo info) {
		// item is declared below, which Java allows because an instance field is read only when
		// the method runs.
		radio.showTrackInfo(item, info);
	}
	final AudioItem item;
	Radio194173ShowTrackInfoCallback(Radio194173 radio,
			AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// both error codes keep the returned html
		switch (code) {
			case -3:
			case -1:
				radio.lastBadTrackInfoHtml = html;
				break;
			default:
				break;
		}		
	}
}
