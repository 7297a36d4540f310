package com.belvotor.laguviavallenlengkap;

/**
 * What a stream's status page tells of the song now playing.
 */
final class TrackInfo
{
final String  songTitle;

// -----------------------------------------------------------------

TrackInfo(String songTitle)
{
this.songTitle = songTitle;
}
}
