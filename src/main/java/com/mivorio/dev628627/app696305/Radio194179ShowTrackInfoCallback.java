/*
 * Forwards a resolved ShoutcastInfo for one AudioItem to Radio194179.showTrackInfo.
 */
package com.mivorio.dev628627.app696305;

final class Radio194179ShowTrackInfoCallback
  implements PlayerCallbacks.PlayerListener
{
  final Radio194179 radio;
  final AudioItem item;

  Radio194179ShowTrackInfoCallback(Radio194179 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onResolved(ShoutcastInfo info)
  {
    this.radio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Codes -2, 0 and any unlisted code return at once; only -1 and -3 leave the switch and reach
    // the assignment below.
    switch (code)
    {
    case -2:
    case 0:
    default:
      return;
    case -1:
    case -3:
    }
    this.radio.lastBadHtml = message;
  }
}
