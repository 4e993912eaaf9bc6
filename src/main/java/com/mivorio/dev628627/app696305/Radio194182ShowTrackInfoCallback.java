/*
 * Receives the result of a ShoutcastInfoTask lookup for one AudioItem and hands it back to the
 * owning Radio194182.
 */
package com.mivorio.dev628627.app696305;

final class Radio194182ShowTrackInfoCallback implements ShoutcastInfoTask.ResolveCallback {

	final AudioItem item;
	final Radio194182 outer;
	Radio194182ShowTrackInfoCallback(Radio194182 _outer, AudioItem _item) {
		outer = _outer;
		item = _item; 
	}
	
	@Override
	public final void onError(String jsonContent, int statusCode) {
		// Only status codes -3 and -1 keep the returned content in outer.lastBadHtml; other codes
		// are ignored and nothing is shown.
		switch (statusCode) {
		case -3:
		case -1:
			outer.lastBadHtml = jsonContent;
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onResolved(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}
}
