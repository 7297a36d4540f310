package com.belvotor.laguviavallenlengkap;

/**
 * Playback's hooks for the playlist manager. Playback itself is not part of this app's files; the
 * hooks only record the playlist that playback takes its tracks from.
 */
final class AudioService
{
static Playlist  playlist;

// -----------------------------------------------------------------

static void onPlaylistLoaded(Playlist loaded)
{
    playlist = loaded;
}

// -----------------------------------------------------------------

static void onPlaylistExpanded(Playlist expanded)
{
    playlist = expanded;
}
}
