/*
 * IntentService that loads, expands and saves playlists on its worker thread, one queued intent at
 * a time, and reports each outcome through local broadcasts. Every step goes through setStatus,
 * which records the status both in a field and in shared preferences, so the static isLoading,
 * isSaving and isExpanding helpers can read it from other components. The static currentPlaylist
 * holds the result of the last successful load or expansion, or whatever setCurrentPlaylist
 * stored. EXPAND and SAVE both work on that playlist. CANCEL is intercepted in onStartCommand on
 * the main thread, where it flags the active loader or expander and stops the service.
 */
package com.belvotor.laguviavallenlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495995_PlaylistManager extends IntentService
{
/**
 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile. It
 * is never reset, so one CANCEL affects every later intent handled by this instance.
 */
private volatile boolean              cancelled;
/**
 * In-memory copy of the last status, and broadcastError and PLAYLIST_NOT_LOADED report this value.
 */
private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;

private LocalBroadcastManager     broadcastManager;
/**
 * The Storage and Expander currently in use are kept so cancellation from another thread can reach
 * them. Each load or save replaces loader with a new Storage.
 */
private volatile Playlist.Storage    loader;
private volatile Playlist.Expander  expander;

/**
 * Static, so it outlives a single service instance and is visible to callers through
 * getCurrentPlaylist.
 */
private static Playlist  currentPlaylist;

// -----------------------------------------------------------------

public Audio495995_PlaylistManager()
{
    // The string names the worker thread that runs onHandleIntent.
    super("Audio495995_PlaylistManager");
}

// ---------------------------------------------------------------------------

static Intent createLoadIntent(Context context, String filename)
{
    Intent intent;

    intent = new Intent("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.action.LOAD", null, context,
            Audio495995_PlaylistManager.class);
    intent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 disables the staleness check, because loadPlaylist compares ages only when
    // the limit is positive. An intent without this extra gets the 24-hour default instead.
    intent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
}

// ---------------------------------------------------------------------------

private Playlist loadPlaylist(String filename, long expectedMaxAgeMillisecs)
{
    long currentTimeMillisecs;
    long playlistAgeMillisecs;

    Playlist loadedPlaylist = null;

    // A fresh Storage per load replaces any earlier loader, so onDestroy and CANCEL act on this
    // one.
    loader = new Playlist.Storage();
    try
    {
        // The clock is read before loading, so the time spent loading does not count toward the
        // playlist's age.
        currentTimeMillisecs = System.currentTimeMillis();

        loader.load(this, filename);

        // A cancelled or FAILED load returns null without changing the status, which stays LOADING
        // for onHandleIntent to report.
        if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED)
        {
            playlistAgeMillisecs = currentTimeMillisecs - loader.savedTimeMillis;

            if (expectedMaxAgeMillisecs > 0)
            {
                // Example: a file saved 2 hours ago passes a 24-hour limit. A negative age,
                // meaning the saved time is later than now, is treated as stale as well.
                if (playlistAgeMillisecs < 0 || playlistAgeMillisecs > expectedMaxAgeMillisecs)
                {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
            }

            loadedPlaylist = new Playlist(loader, this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        }
    }
    catch (FileNotFoundException eFileNotFound)
    {
        // FileNotFoundException is a subclass of IOException, so this catch has to come first to
        // report NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException eIO)
    {
        eIO.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return loadedPlaylist;
}

// ---------------------------------------------------------------------------

static PlaylistStatus readStatus(ContextWrapper context)
{
    PlaylistStatus  status;
    SharedPreferences prefs;

    status = PlaylistStatus.UNKNOWN;

    prefs = context.getSharedPreferences("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager", Context.MODE_PRIVATE);
    // Without a stored status the result is UNKNOWN. A stored name that matches no PlaylistStatus
    // constant makes valueOf throw IllegalArgumentException.
    if (prefs != null && prefs.contains("STATUS"))
    {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
}

// ---------------------------------------------------------------------------

public static String getActionPrefix()
{
    // Matches the prefix of the action and broadcast strings used in this class. The extras use a
    // different prefix.
    return "com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.";
}

// ---------------------------------------------------------------------------

static void setCurrentPlaylist(Playlist playlist)
{
    currentPlaylist = playlist;
}

// ---------------------------------------------------------------------------

private void savePlaylist(Playlist playlist, String outputFilename)
{
    // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with an
    // error broadcast.
    if (playlist != null && outputFilename != null && !"".equals(outputFilename))
    {
        setStatus(PlaylistStatus.SAVING);

        // While the status is SAVING, onDestroy leaves this Storage uncancelled.
        loader = new Playlist.Storage(playlist);
        try
        {
            loader.save(this, outputFilename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(outputFilename);

            // Returning here skips the error status and broadcast below.
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(outputFilename, null);
}

// ---------------------------------------------------------------------------

private void setStatus(PlaylistStatus newStatus)
{
    // Every status change is also persisted, so the static status helpers see it without binding
    // to the service.
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
}

// -----------------------------------------------------------------

private void broadcastPlaylistSaved(String newFilename)
{
    Intent intent = new Intent();
    intent.setAction("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILENAME", newFilename);

    broadcastManager.sendBroadcast(intent);
}

// ---------------------------------------------------------------------------

private void saveStatus(String key, PlaylistStatus newStatus)
{
    SharedPreferences prefs = getSharedPreferences("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putString(key, newStatus.name());
            // commit writes synchronously on the worker thread, so a readStatus right after this
            // returns sees the new value.
            editor.commit();
        }
    }
}

// ---------------------------------------------------------------------------

/* Broadcasts an error, optionally with the following Extras:
 * -  STATUS string extra describing the status                 !NON-NULL
 * -  FILENAME string extra containing the filename attempted   (optional)
 * -  PLAYLIST_ID string extra containing the playlist ID       (optional)
 *
 * When expanding, only the PLAYLIST_ID will be param'ed
 * When loading, only the FILENAME will be param'ed
 */
private void broadcastError(String filename, String playlistId)
{
    Intent intent = new Intent();
    intent.setAction("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers must call setStatus before this, because the extra carries the status current at
    // this moment.
    intent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.STATUS", this.status.name());

    if (filename != null)
    {
        intent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
        intent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcastManager.sendBroadcast(intent);
}

// ---------------------------------------------------------------------------

static Playlist getCurrentPlaylist()
{
    return currentPlaylist;
}

// ---------------------------------------------------------------------------

static boolean isExpanding(ContextWrapper context)
{
    // Reads the persisted status, so this works from any component without a running service
    // instance.
    return readStatus(context) == PlaylistStatus.EXPANDING;
}

// ---------------------------------------------------------------------------

static boolean isLoading(ContextWrapper context)
{
    PlaylistStatus  status = readStatus(context);

    // EXPANDING counts as loading as well.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

// ---------------------------------------------------------------------------

static boolean isSaving(ContextWrapper context)
{
    PlaylistStatus  status;

    status = readStatus(context);
    // EXPANDING counts as saving here too.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

// ---------------------------------------------------------------------------

@Override
public void onCreate()
{
    super.onCreate();

    // Set before any intent is handled, since every outcome path broadcasts through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
}

// -----------------------------------------------------------------

@Override
public void onDestroy()
{
    // A save in progress is not marked cancelled. A pending or running load is flagged by setting
    // its state directly.
    if (status != PlaylistStatus.SAVING &&
        this.loader != null &&
        (this.loader.state == Playlist.Storage.State.PENDING || this.loader.state == Playlist.Storage.State.RUNNING))
    {
        this.loader.state = Playlist.Storage.State.CANCELLED;
    }

    // Only an expander that is still pending or running is cancelled.
    if (expander != null &&
        (this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING))
    {
        expander.cancel();
    }

    super.onDestroy();
}

// ---------------------------------------------------------------------------

@Override
protected void onHandleIntent(Intent intent)
{
    String filename;
    Resources resources;

    String[] filenames;
    String[] titlesArray,
         descriptionsArray,
         trackTypesArray;

    Playlist expandedPlaylist;

    boolean saveAfterExpanding;

    if (intent != null)
    {
        String action = intent.getAction();
        if ("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.action.LOAD".equals(action))
        {
            // The status is persisted as LOADING before any work, so isLoading is true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILENAME");

            long expectedMaxAgeMillisecs = intent.getLongExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

            // A missing or empty filename fails immediately without touching storage.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename,
                        expectedMaxAgeMillisecs);

                // Cancellation is checked after loading and takes priority, so a playlist that
                // loaded anyway is still reported as CANCELLED_LOADING.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist changes only on a successful, uncancelled load.
                    currentPlaylist = playlist;

                    newIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILENAME", filename);
                    newIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(newIntent);
                }
                else
                {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // storage reported FAILED.
                    newIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.STATUS", status.name());
                    newIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(newIntent);
                }
            }
        }
        else if ("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            /* In order to expand a playlist, we need to have arrays of
               corresponding filenames/titles/descriptions, which we
               access via the passed-in resource IDs as the files/titles/
               descriptions arrays
            */

            Playlist playlist = currentPlaylist;
            String sourcePlaylistId;
            int    filesArrayResId,
                   titlesArrayResId,
                   descriptionsArrayResId,
                   trackTypesArrayResId;

            // Expansion needs a playlist already loaded or set, otherwise an error is broadcast
            // with neither a filename nor an id.
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else
            {
                sourcePlaylistId = playlist.id;

                // The resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                filesArrayResId = intent.getIntExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesArrayResId = intent.getIntExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsArrayResId = intent.getIntExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesArrayResId = intent.getIntExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILENAME");
                // Saving also needs the boolean extra. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else
                {
                    resources = getResources();
                    // The expanded playlist keeps the source's id, title, category, flags, version
                    // and metadata. Only the tracks come from the resource arrays.
                    expander = new Playlist.Expander(playlist.id, playlist.title);

                    filenames = resources.getStringArray(filesArrayResId);

                    titlesArray = resources.getStringArray(titlesArrayResId);
                    descriptionsArray = resources.getStringArray(descriptionsArrayResId);
                    trackTypesArray = resources.getStringArray(trackTypesArrayResId);

                    expander.category = playlist.category;
                    expander.flags = playlist.flags;
                    expander.version = playlist.version;
                    expander.metadata = playlist.metadata;

                    expandedPlaylist = expander.addTracks(
                        filenames,
                        titlesArray,
                        descriptionsArray,
                        trackTypesArray).build();
                }

                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
                else if (expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
                else
                {
                    // The order is status, then AudioService, then currentPlaylist and the
                    // PLAYLIST_EXPANDED broadcast, then the optional save. Listeners therefore see
                    // the expansion before PLAYLIST_SAVED or a save error.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent newIntent = new Intent();
                    newIntent.setAction("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;

                    newIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    broadcastManager.sendBroadcast(newIntent);

                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
        }
        else if ("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at the moment this intent is handled, and a
            // null playlist or filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.action.CANCEL".equals(action))
        {
        }
    }
}

// -----------------------------------------------------------------

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while an earlier intent is still being handled rather than after it.
    if (intent != null)
    {
        String action;

        action = intent.getAction();
        if ("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.action.CANCEL".equals(action))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping without a start id ends the service even if intents are still queued, and
            // onDestroy runs afterwards.
            stopSelf();
        }
    }

    // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does nothing
    // further.
    return super.onStartCommand(intent, flags, startId);
}
}
