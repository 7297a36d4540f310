/*
 * Tests AudioCacheService against a local HTTP server that serves one audio file and one HTML page
 * under an .mp3 path. Setup records the cache broadcasts and an "autoplay" action, creates the
 * service and takes it from its binder, makes "cache" the current cache file, and runs whatever
 * that starts. command sends one action with one string or boolean extra, then runs every service
 * started in turn, and last gives the action suffix of the newest broadcast. The tests cover
 * downloading, deleting, refusing HTML, a missing network, saving, loading, merging, downloads for
 * another cache file and eviction.
 */
package com.belvotor.laguviavallenlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.belvotor.laguviavallenlengkap.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Android.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", "ID3 some audio");
        serve("/page.mp3", "text/html; charset=utf-8", "<html>not audio</html>");
        server.start();
        // "autoplay" is the action that the pending intent in the other-file download test
        // broadcasts.
        received = Android.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", "autoplay");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // bound as Audio495995 binds it
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        service.switchCurrent("cache", true);
        // Runs any service that switchCurrent started, before any test begins.
        Android.runAll();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String type, String body) {
        final byte[] bytes = body.getBytes();
        server.createContext(path, exchange -> {
            // The HTML test depends on this Content-Type: a "text/html" answer is refused even
            // under an .mp3 path.
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, Object value) throws Exception {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        // Boolean values go in as boolean extras and all other values as strings.
        if (value instanceof Boolean) {
            intent.putExtra(PREFIX + "extra." + extra, (Boolean) value);
        } else {
            intent.putExtra(PREFIX + "extra." + extra, (String) value);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // runAll also runs the services that those services start, so follow-up work such as the
        // save finishes before the next assertion.
        Android.runAll();
    }

    private String last() {
        return received.get(received.size() - 1).getAction().replace(BROADCAST, "");
    }

    @Test
    public void downloadsKeepsAndDeletesAnItem() throws Exception {
        String uri = url("/song.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.isCached(uri));
        // The cache file sits in the cache directory, keeps the .mp3 extension, holds the served
        // bytes, and can be looked up by its file name as well as by its URI.
        File file = new File(service.getCacheFilePath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals("ID3 some audio", new String(java.nio.file.Files.readAllBytes(file.toPath())));
        assertTrue(service.isCached(file.getName()));
        // the cache file is saved once the download is done
        assertEquals("SAVED", last());
        // DOWNLOADED arrived before SAVED, so it is searched for among all the broadcasts. Reading
        // the map back from disk confirms the save.
        assertTrue(received.stream().anyMatch(i -> i.getAction().equals(BROADCAST + "DOWNLOADED")));
        assertTrue(AudioCacheMap.read(Android.app(), "cache").isCached(uri));

        // For a URI already cached, downloadIfAbsent returns true, broadcasts ALREADY_IN_CACHE and
        // starts no service.
        assertTrue(service.downloadIfAbsent(uri));
        Android.idle();
        assertEquals("ALREADY_IN_CACHE", last());
        assertNull(Android.nextStarted());
        // the download notification is gone, as no download runs
        assertTrue(shadowOf(service).isForegroundStopped());

        command("DELETE", "FROM_URI", uri);
        // The delete broadcast arrives later, so the test polls for it. Afterwards the item is
        // back at READY and has no file.
        Android.await(() -> last().equals("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        String uri = url("/page.mp3");
        // download returns true because the download starts, even though the answer is refused
        // later.
        assertTrue(service.download(uri, false, false, null));
        Android.runAll();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        // The error broadcast's message names the text/html type. String.valueOf turns a missing
        // extra into "null", so broadcasts without one do not throw.
        assertTrue(received.stream().anyMatch(i -> String.valueOf(i.getStringExtra(PREFIX + "extra.ERROR_MESSAGE")).contains("text/html")));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getCacheFilePath(uri)).exists());
    }

    @Test
    public void needsANetwork() {
        // An item "key" exists so that deleteCacheItem has something to refuse.
        service.setItemFlag("key", true);
        shadowOf((ConnectivityManager) Android.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, both download and delete return false and start no service.
        assertFalse(service.download(url("/song.mp3"), false, false, null));
        assertFalse(service.deleteCacheItem("key"));
        assertNull(Android.nextStarted());
    }

    @Test
    public void savesAndLoadsTheCurrentFile() throws Exception {
        service.setCacheItemState("key", CacheItem.Status.DOWNLOADED);
        service.setItemFlag("key", true);
        // A changed item makes the ONLY_IF_CHANGED save go ahead and broadcast SAVED.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals("SAVED", last());
        // nothing changed since
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 1);
        // Sent straight to the controller with nothing changed, the same save starts no service.
        assertNull(Android.nextStarted());

        // Only the in-memory flag is cleared, and loading the saved file with an empty FILENAME
        // brings "key" back as cached.
        service.setItemFlag("key", false);
        command("LOAD_CACHE", "FILENAME", "");
        assertEquals("LOADED", last());
        assertTrue(service.isCached("key"));
    }

    @Test
    public void mergesAnotherFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        // Each cache file gets one item: "current" goes in "cache" and "theirs" in "other", and
        // "other" is saved to disk before switching back.
        service.setItemFlag("current", true);
        service.switchCurrent("other", false);
        Android.runAll();
        service.setItemFlag("theirs", true);
        command("SAVE_CACHE", "FILENAME", "other");
        service.switchCurrent("cache", false);

        // AudioCacheLoader with MERGE_AND_DELETE reads "other" into the current "cache" map and
        // keeps the items already there.
        Android.run(new Intent(Android.app(), AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "other").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        assertEquals("LOADED", last());
        assertTrue(service.isCached("theirs"));
        assertTrue(service.isCached("current"));
        // The file's removal is polled for. After it, "other" is marked not found and its map is
        // unregistered, while "cache" holds the merged item.
        Android.await(() -> !Android.app().getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(Android.app(), "other"));
        assertNull(AudioCacheService.getCacheMap("other"));
        assertTrue(AudioCacheService.getCacheMap("cache").isCached("theirs"));
    }

    @Test
    public void recordsADownloadOfAnotherCacheFileThere() throws Exception {
        String uri = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(Android.app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.switchCurrent("other", false);
        Android.runAll();
        // The download is started while "other" is current, but its intent is held and run only
        // after "cache" is current again.
        service.download(uri, false, true, autoplay);
        Intent download = Android.nextStarted();
        service.switchCurrent("cache", false);
        Android.runAll();

        Android.run(download);
        Intent update = Android.nextStarted();
        // The finished download starts AudioCacheUpdater to mark the item as downloaded.
        assertEquals(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        Android.run(update);
        assertEquals("DOWNLOADED", last());
        // By now the autoplay PendingIntent given to download has been broadcast.
        assertTrue(shadowOf(Android.app()).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));
        AudioCacheMap other = AudioCacheMap.read(Android.app(), "other");
        // The item and its file land in "other", the cache file the download began under, and the
        // current map does not load the item.
        assertTrue(other.isCached(uri));
        assertTrue(new File(other.getFilePath(uri)).exists());
        assertFalse(service.isLoaded(uri));
    }

    @Test
    public void dropsTheOldestItemPastTheCacheSize() throws Exception {
        String uri = url("/song.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        File file = new File(service.getCacheFilePath(uri));
        // The download plus these getCacheSize() - 1 keys fill the cache exactly. With a size of
        // 10 that is 1 + 9 items, so the next item is the eleventh.
        for (int i = 1; i < AudioCacheService.getCacheSize(); i++) {
            service.setCacheItemState("key" + i, CacheItem.Status.READY);
        }
        assertTrue(file.exists());
        service.setCacheItemState("one more", CacheItem.Status.READY);
        Android.idle();
        // The oldest item, the download, is evicted: DELETED names its file in TO_PATH, and both
        // the file and its loaded entry are gone.
        assertEquals("DELETED", last());
        assertEquals(file.getPath(), received.get(received.size() - 1).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isLoaded(uri));
    }
}
