/*
 * Fills the radio's track-info fields from the stored audio item alone when run as a Runnable,
 * blanking artist, album, year and shoutcast text, then shows dialog 2 and logs an error detail.
 */
package com.mivorio.dev628627.app696305;

final class Radio194179ShowTrackInfoFallback
  implements Runnable
{
  final Radio194179 radio;
  final AudioItem item;

  Radio194179ShowTrackInfoFallback(Radio194179 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.stopRefreshSpinner();
    this.radio.updateProgress();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshPlaylistView();
    // Set before showDialog(2), so the flag is already on when that dialog opens.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
