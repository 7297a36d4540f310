/*
 * Runnable that shows the track info dialog using only the AudioItem's own title and description.
 * It removes dialog 3, closes the asset file and clears any earlier info dialog. It then blanks
 * artist, album, year and shoutcast so no values from a previous track remain, rebuilds the text,
 * marks the info as showing, opens dialog 2 and logs the event.
 */
package com.belvotor.laguviavallenlengkap;

final class Audio495995FallbackRunnable implements Runnable
{
final Audio495995  audio;
final AudioItem    item;
// -----------------------------------------------------------------

Audio495995FallbackRunnable(Audio495995 audio, AudioItem item)
{
this.audio = audio;
this.item = item;
}

// -----------------------------------------------------------------

@Override
public void run()
{
this.audio.removeDialog(3);
Audio495995.closeAssetFile(audio);
Audio495995.removeTrackInfoDialog(audio);

audio.trackInfoTitle = item.title;
audio.trackInfoArtist = "";
audio.trackInfoAlbum = "";
audio.trackInfoYear = "";
audio.trackInfoShoutcast = "";
audio.trackInfoDescription = item.description;

Audio495995.buildTrackInfoText(audio);

audio.showingTrackInfo = true;
audio.showDialog(2);

Analytics.logEvent("Audio", "Show Track Info",
"Error (AssetFileDescriptor)");
}
}
