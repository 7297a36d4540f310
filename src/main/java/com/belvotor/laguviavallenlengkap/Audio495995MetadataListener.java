/*
 * Receives loaded track metadata for one AudioItem and shows it in the track info dialog on the
 * owning Audio495995. The title and description always come from the item, while artist, album and
 * year come from the metadata. It removes dialog 3, closes the asset file, rebuilds the text,
 * marks the info as showing, replaces any previous info dialog with dialog 2 and logs the event.
 */
package com.belvotor.laguviavallenlengkap;

final class Audio495995MetadataListener implements TrackMetadataListener
{
final Audio495995  audio;
final AudioItem    item;
// -----------------------------------------------------------------

Audio495995MetadataListener(Audio495995 audio, AudioItem item)
{
this.audio = audio;
this.item = item;
}

// -----------------------------------------------------------------

@Override
    public void onMetadataLoaded(TrackMetadata metadata)
    {
        this.audio.removeDialog(3);
        Audio495995.closeAssetFile(audio);

        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year rather than
        // values left over from an earlier track.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast data does not come from this path, so the field is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio495995.buildTrackInfoText(audio);

        audio.showingTrackInfo = true;
        Audio495995.removeTrackInfoDialog(audio);
        audio.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
