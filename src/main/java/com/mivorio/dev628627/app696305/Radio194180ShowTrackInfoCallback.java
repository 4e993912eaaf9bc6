/*
 * Passes a resolved Shoutcast status for one audio item on to the radio's showTrackInfo; errors
 * only record their text.
 */
package com.mivorio.dev628627.app696305;

final class Radio194180ShowTrackInfoCallback implements PlayerCallbacks.PlayerListener
{

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the text in lastBad7Html; -2 and every other code change
        // nothing.
        switch (i)
        {
            case -1: 
            case -3: 
                radio.lastBad7Html = s;
                return;

            case -2: 
            default:
                return;
        }
    }

    @Override
    public final void onResolved(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    Radio194180ShowTrackInfoCallback(Radio194180 radio194180, AudioItem audioitem)
    {
        radio = radio194180;
        item = audioitem;
    }

    final Radio194180 radio;
    final AudioItem item;
}
