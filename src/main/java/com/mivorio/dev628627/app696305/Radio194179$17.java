package com.mivorio.dev628627.app696305;

final class Radio194179$17
  implements Runnable
{
  final Radio194179 radio;
  final AudioItem item;

  Radio194179$17(Radio194179 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Blanks every metadata field and keeps only the item's title and description.
    Radio194179.access$5000(this.radio);
    Radio194179.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio194179.access$4800(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    // The label sets this fallback apart from the metadata path in analytics.
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
