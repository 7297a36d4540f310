/*
 * Bridges TrackInfoLoader callbacks for one AudioItem to Audio495995: a successful load is passed
 * to showStreamTrackInfo with the item, and some errors keep the returned HTML on the activity.
 */
package com.belvotor.laguviavallenlengkap;

final class Audio495995TrackInfoLoadListener implements TrackInfoLoader.OnLoadListener
{
final Audio495995  audio;
final AudioItem    item;
// -----------------------------------------------------------------

Audio495995TrackInfoLoadListener(Audio495995 audio, AudioItem item)
{
this.audio = audio;
this.item = item;
}

// -----------------------------------------------------------------

@Override
public void onTrackInfoLoaded(TrackInfo trackInfo)
{
Audio495995.showStreamTrackInfo(audio, item, trackInfo);
}

// -----------------------------------------------------------------

@Override
public void onTrackInfoError(String html, int errorCode)
{
// Only codes -3 and -1 store the HTML, and every other error code is dropped without any visible
// effect here.
if (errorCode == -3 || errorCode == -1)
{
audio.lastBadTrackHtml = html;
}
}
}
