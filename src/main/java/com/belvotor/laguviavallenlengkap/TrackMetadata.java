package com.belvotor.laguviavallenlengkap;

/**
 * Artist, album and year read from a track's file; a missing value is "", never null.
 */
final class TrackMetadata
{
final String  artist;
final String  album;
final String  year;

// -----------------------------------------------------------------

TrackMetadata(String artist, String album, String year)
{
this.artist = artist != null ? artist : "";
this.album = album != null ? album : "";
this.year = year != null ? year : "";
}
}
