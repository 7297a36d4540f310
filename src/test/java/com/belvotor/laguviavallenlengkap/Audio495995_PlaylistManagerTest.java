/*
 * Drives Audio495995_PlaylistManager with start intents built from the action and extra prefixes,
 * recording its local broadcasts from setup on. Each Android.run creates the service, delivers one
 * command and idles the loopers, so every broadcast from a step has arrived by the next line. The
 * tests cover expanding from resource arrays, saving, loading and its failure statuses,
 * cancelling, and the status queries read from shared preferences.
 */
package com.belvotor.laguviavallenlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio495995_PlaylistManagerTest {

    private static final String BROADCAST = "com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.broadcast.";
    private static final String ACTION = "com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.action.";
    private static final String EXTRA = "com.belvotor.laguviavallenlengkap.PlaylistManager.extra.";

    /**
     * Every broadcast of the five recorded actions, in the order it arrived.
     */
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Android.reset();
        received = Android.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private static Intent intent(String action, String filename) {
        return new Intent(ACTION + action, null, Android.app(), Audio495995_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * EXPAND on the file "list", saving afterwards, with files, titles, descriptions and types
     * taken from the four shipped string arrays.
     */
    private static Intent expand() {
        return intent("EXPAND", "list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private String last() {
        Intent intent = received.get(received.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // Gives the action suffix plus any STATUS extra, for example "PLAYLIST_NOT_LOADED STALE",
        // or just "PLAYLIST_SAVED" when there is no status.
        return intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : "");
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        // Starts from an empty playlist "main", and expanding adds the three shipped tracks to it.
        Audio495995_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("main", "Songs").build());
        Android.run(expand());
        // Expansion is broadcast first and the save last, because the save follows the expansion
        // within the same run.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", last());
        assertEquals(3, Audio495995_PlaylistManager.getCurrentPlaylist().tracks.size());
        // playback is handed the expanded playlist too
        assertEquals(3, AudioService.playlist.tracks.size());

        // Clearing the current playlist means the checks below see only what LOAD read back from
        // "list".
        Audio495995_PlaylistManager.setCurrentPlaylist(null);
        Android.run(Audio495995_PlaylistManager.createLoadIntent(Android.app(), "list"));
        assertEquals("PLAYLIST_LOADED", last());
        Playlist loaded = Audio495995_PlaylistManager.getCurrentPlaylist();
        assertEquals("main", loaded.id);
        assertEquals("Live Stream", loaded.tracks.get(2).title);
        assertEquals("shoutcast", loaded.tracks.get(2).type);
        assertEquals("track1.ogg", loaded.tracks.get(0).filename);
        // A successful load leaves FRESH stored, and any context can read it back.
        assertEquals(PlaylistStatus.FRESH, Audio495995_PlaylistManager.readStatus(Android.app()));

        // SAVE writes the current playlist under another name
        Android.run(intent("SAVE", "copy"));
        assertEquals("PLAYLIST_SAVED", last());
        // Loading "copy" yields all three tracks, which shows that SAVE wrote the whole current
        // playlist.
        Android.run(Audio495995_PlaylistManager.createLoadIntent(Android.app(), "copy"));
        assertEquals("PLAYLIST_LOADED", last());
        assertEquals(3, Audio495995_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
        Audio495995_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("main", "Songs").build());
        Android.run(intent("SAVE", "list"));
        // The 5 ms sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS below, so LOAD
        // reports STALE instead of loading.
        Thread.sleep(5);
        Android.run(intent("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        // A filename with no file behind it gives NOT_FOUND.
        Android.run(intent("LOAD", "none"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        // A file that holds no playlist ends the load with PLAYLIST_NOT_LOADED, still carrying the
        // status LOADING.
        Android.app().openFileOutput("broken", 0).write("not a playlist".getBytes());
        Android.run(intent("LOAD", "broken"));
        assertEquals("PLAYLIST_NOT_LOADED LOADING", last());
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutOneFail() throws Exception {
        // After reset there is no current playlist, so EXPAND broadcasts ERROR with
        // ERROR_EXPANDING, and SAVE broadcasts ERROR with ERROR_SAVING.
        Android.run(expand());
        assertEquals("ERROR ERROR_EXPANDING", last());
        Android.run(intent("SAVE", "list"));
        assertEquals("ERROR ERROR_SAVING", last());
    }

    @Test
    public void cancelDuringALoadEndsIt() throws Exception {
        Audio495995_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("main", "Songs").build());
        Android.run(intent("SAVE", "list"));
        // A separate service instance is created directly so that its two commands can be queued
        // before either runs.
        ServiceController<Audio495995_PlaylistManager> service =
                Robolectric.buildService(Audio495995_PlaylistManager.class).create();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Pausing the manager's worker loopers holds LOAD in the queue, so CANCEL arrives
            // while the load is still pending. Idling then runs both, and the load ends as
            // CANCELLED_LOADING.
            if (looper.getThread().getName().contains("Audio495995_PlaylistManager") && looper.getThread().isAlive()) {
                shadowOf(looper).pause();
            }
        }
        service.withIntent(Audio495995_PlaylistManager.createLoadIntent(Android.app(), "list")).startCommand(0, 1);
        service.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        Android.idle();
        assertEquals("ERROR CANCELLED_LOADING", last());
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        // Writes the status straight into the manager's preferences under "STATUS". EXPANDING
        // counts as loading, saving and expanding alike, while SAVED counts as neither loading nor
        // saving.
        Android.app().getSharedPreferences("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio495995_PlaylistManager.isLoading(Android.app()));
        assertTrue(Audio495995_PlaylistManager.isSaving(Android.app()));
        assertTrue(Audio495995_PlaylistManager.isExpanding(Android.app()));
        Android.app().getSharedPreferences("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager", 0)
                .edit().putString("STATUS", "SAVED").commit();
        assertFalse(Audio495995_PlaylistManager.isLoading(Android.app()));
        assertFalse(Audio495995_PlaylistManager.isSaving(Android.app()));
    }
}
