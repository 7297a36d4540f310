/*
 * Drives the main screen while the playlist manager and cache service work beside it. Before each
 * test a real AudioCacheService is created and its binder registered, so the screen's bindService
 * connects to that instance. The screen then starts, and every service it starts runs, which
 * expands and saves the shipped playlist. Tests tap tracks and read the message of the info
 * dialog, with stream tracks pointed at a local HTTP server. Teardown clears Robolectric's data
 * source state and stops the server.
 */
package com.belvotor.laguviavallenlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Starts the app's screen as Android does: the playlist manager and AudioCacheService run beside it. */
@RunWith(RobolectricTestRunner.class)
public class Audio495995Test {

    private Audio495995 audio;
    private HttpServer server;

    @Before
    public void launch() throws Exception {
        Android.reset();
        // Robolectric binds to the binder registered for a component, so the service is created
        // first and its onBind result is handed over.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(Android.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Android.app(), AudioCacheService.class), cache.onBind(new Intent()));
        audio = Robolectric.setupActivity(Audio495995.class);
        // Runs the playlist manager work the screen started, so the three shipped tracks are
        // listed before any test looks.
        Android.runAll();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Taps the track and returns the text of the track info dialog once it shows. */
    private String tap(int position) throws Exception {
        audio.getListView().performItemClick(null, position, position);
        // Polls until the screen holds no dialog under id 3, then reads the message of dialog 2.
        // The result is null if dialog 2 was never made, as happens when the track info fails.
        Android.await(() -> shadowOf(audio).getDialogById(3) == null);
        AlertDialog dialog = (AlertDialog) shadowOf(audio).getDialogById(2);
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private void play(String filename, String type) {
        // Replaces the current playlist with a single track of the given file and type, titled
        // "Title" with the description "Description".
        Audio495995_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("main", "Songs").addTracks(
                new String[] { filename }, new String[] { "Title" }, new String[] { "Description" }, new String[] { type }).build());
    }

    private String stream(String page) throws Exception {
        final byte[] bytes = page.getBytes();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Any request without the User-Agent "Mozilla/5.0" gets a 403, so the stream tests
            // also prove that TrackInfoLoader sends that header.
            exchange.sendResponseHeaders("Mozilla/5.0".equals(exchange.getRequestHeaders().getFirst("User-Agent")) ? 200 : 403, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Because of the trailing slash, TrackInfoLoader adds no second slash before "7.html", and
        // the result is exactly the path served above.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void listsTheShippedTracksAndKeepsThemForTheNextStart() {
        ListAdapter tracks = audio.getListAdapter();
        assertEquals(3, tracks.getCount());
        assertEquals("First Song", tracks.getItem(0));
        assertEquals("Live Stream", tracks.getItem(2));
        assertNotNull(AudioCacheService.getCacheMap("audio_cache"));
        // Launch alone leaves the "audio_cache" map registered and the stored status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio495995_PlaylistManager.readStatus(audio));
    }

    @Test
    public void showsTheArtistAlbumAndYearOfAnAssetTrack() throws Exception {
        AssetFileDescriptor file = audio.getAssets().openFd("track1.ogg");
        // Mapping each descriptor to "asset@offset" makes the data source built from this same
        // asset equal the one the metadata below is keyed to.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // The message gives title, artist, album, year and then description, one per line.
        assertEquals("First Song\nPlaceholder Artist\nPlaceholder Album\n2001\nA short placeholder track", tap(0));
    }

    @Test
    public void showsTitleAndDescriptionWhenTheAssetCannotBeRead() throws Exception {
        play("missing.ogg", "asset");
        // When the asset cannot be read, only the title and description show.
        assertEquals("Title\nDescription", tap(0));
    }

    @Test
    public void showsTheSongAStreamIsPlaying() throws Exception {
        // Field 1 is 1, so the stream counts as up, and the seventh field becomes the song shown
        // between title and description.
        play(stream("<html><body>3,1,5,100,2,128,Some Artist - Some Song</body></html>"), "shoutcast");
        assertEquals("Title\nSome Artist - Some Song\nDescription", tap(0));
    }

    @Test
    public void toastsAndKeepsAStatusPageItCannotRead() throws Exception {
        // With the tags stripped, the body splits into one field, fewer than seven, so the loader
        // reports error -1 along with the page. The screen toasts instead of showing the dialog
        // and keeps that page.
        play(stream("<html><body>Not a status page</body></html>"), "shoutcast");
        assertNull(tap(0));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals("<html><body>Not a status page</body></html>", audio.lastBadTrackHtml);
    }
}
