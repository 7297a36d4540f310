/*
 * Lists the current playlist's track titles and, when one is tapped, loads and shows that track's
 * details in a dialog. onCreate registers for the playlist manager's local broadcasts, asks it to
 * load the saved playlist and binds the audio cache service. The receiver either seeds a first
 * playlist from the track resource arrays or redraws the list. A tap shows the progress dialog and
 * reads stream info or asset metadata on a worker thread. The static helpers, given this activity,
 * then fill the track info fields, build the dialog text and show it on the main thread.
 */
package com.belvotor.laguviavallenlengkap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: lists the playlist's tracks and shows a track's info when one is tapped.
 * Dialog 2 is the track info, dialog 3 the progress while it loads.
 */
public class Audio495995 extends ListActivity
{
/**
 * The fields that buildTrackInfoText joins, in this order, into the text of dialog 2; the title
 * also becomes the dialog's heading.
 */
String   trackInfoTitle = "",
         trackInfoArtist = "",
         trackInfoAlbum = "",
         trackInfoYear = "",
         trackInfoShoutcast = "",
         trackInfoDescription = "";
String   lastBadTrackHtml;
boolean  showingTrackInfo;

/**
 * Read only when dialog 2 is created, so buildTrackInfoText must have set it before showDialog(2).
 */
private String               trackInfoText = "";
/**
 * Opened by loadMetadata on the worker thread and left open when it returns; closeAssetFile closes
 * it and sets it back to null.
 */
private AssetFileDescriptor  assetFileDescriptor;

private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other registered action, LOADED or EXPANDED, falls to the else branch and redraws
        // the list from the current playlist.
        if ((Audio495995_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
        {
            // First start: the shipped tracks become the playlist, saved for the next start.
            Audio495995_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("main", getString(R.string.app_name)).build());

            // The playlist set just above has no tracks, since build runs without addTracks; the
            // tracks come from the four resource arrays passed here, and the list is redrawn when
            // an EXPANDED broadcast reaches this receiver.
            Intent expandIntent = new Intent("com.belvotor.laguviavallenlengkap.Audio495995.PlaylistManager.action.EXPAND", null,
                    Audio495995.this, Audio495995_PlaylistManager.class);
            expandIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
            expandIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
            expandIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
            expandIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
            expandIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.FILENAME", "playlist");
            expandIntent.putExtra("com.belvotor.laguviavallenlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
        }
        else
        {
            // Titles are added in track order, so a list position is also the track's index, which
            // onListItemClick relies on.
            List<String> titles = new ArrayList<>();
            for (AudioItem item : Audio495995_PlaylistManager.getCurrentPlaylist().tracks)
            {
                titles.add(item.title);
            }
            setListAdapter(new ArrayAdapter<>(Audio495995.this, android.R.layout.simple_list_item_1, titles));
        }
    }
};

private final ServiceConnection cacheConnection = new ServiceConnection()
{
    // As soon as the binding completes, the binder is cast to a ServiceBinder of AudioCacheService
    // and switchCurrent("audio_cache", true) is called on the service.
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        ((ServiceBinder<AudioCacheService>) binder).getService().switchCurrent("audio_cache", true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
};

// -----------------------------------------------------------------

@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    // The receiver is registered before the load service starts because local broadcasts reach
    // only receivers that are already registered, so the answer to the load could otherwise be
    // missed.
    IntentFilter filter = new IntentFilter(Audio495995_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    filter.addAction(Audio495995_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(Audio495995_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

    startService(Audio495995_PlaylistManager.createLoadIntent(this, "playlist"));
    // BIND_AUTO_CREATE creates the cache service if it isn't running; the binding lasts until
    // onDestroy unbinds it.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
}

// -----------------------------------------------------------------

@Override
protected void onDestroy()
{
    unbindService(cacheConnection);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    super.onDestroy();
}

// -----------------------------------------------------------------

@Override
protected void onListItemClick(ListView list, View view, int position, long id)
{
    // The position indexes the current playlist directly, which only holds while the adapter was
    // built from that same playlist.
    final AudioItem item = Audio495995_PlaylistManager.getCurrentPlaylist().tracks.get(position);

    // The progress dialog stays up until the track info path removes it with removeDialog(3), as
    // showStreamTrackInfo does.
    showDialog(3);
    // The page or the file is read off the main thread; every dialog call comes back on it.
    new Thread()
    {
        @Override
        public void run()
        {
            // Stream tracks pass their URL, held in filename, to the loader; every other type is
            // read as an asset.
            if ("shoutcast".equals(item.type))
            {
                // A false return shows the error toast on the main thread instead of waiting for
                // the listener.
                if (!TrackInfoLoader.load(item.filename, new Audio495995TrackInfoLoadListener(Audio495995.this, item)))
                {
                    runOnUiThread(new Audio495995ErrorToastRunnable(Audio495995.this));
                }
            }
            else
            {
                loadMetadata(item);
            }
        }
    }.start();
}

// -----------------------------------------------------------------

private void loadMetadata(final AudioItem item)
{
    // Final so the Runnable below can capture it; it is assigned only when every step of the read
    // succeeds.
    final TrackMetadata metadata;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
        // openFd gives the asset's descriptor with its start offset and length inside the package,
        // which setDataSource needs in order to read only that range; a compressed asset makes
        // openFd throw, and the fallback runs.
        assetFileDescriptor = getAssets().openFd(item.filename);
        retriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
        // extractMetadata returns null for a tag the file lacks, so any of artist, album and year
        // may reach TrackMetadata as null.
        metadata = new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        retriever.release();
    }
    catch (IOException | RuntimeException e)
    {
        // Any read failure, including the runtime exceptions setDataSource throws for an
        // unreadable file, runs the fallback on the main thread and skips the metadata listener.
        runOnUiThread(new Audio495995FallbackRunnable(this, item));
        return;
    }
    runOnUiThread(new Runnable()
    {
        @Override
        public void run()
        {
            new Audio495995MetadataListener(Audio495995.this, item).onMetadataLoaded(metadata);
        }
    });
}

// -----------------------------------------------------------------

@Override
protected Dialog onCreateDialog(int id)
{
    if (id == 2)
    {
        // The title and text are read only when the dialog is first created; showDialog reuses
        // that dialog until it is removed.
        return new AlertDialog.Builder(this)
                .setTitle(trackInfoTitle)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
    if (id == 3)
    {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading_track_info));
        return dialog;
    }
    return super.onCreateDialog(id);
}

// -----------------------------------------------------------------

/**
 * Shows a stream's track info: the song now playing, with the item's title and description.
 */
static void showStreamTrackInfo(final Audio495995 audio, final AudioItem item, final TrackInfo trackInfo)
{
    // All the work is posted to the main thread, so the lookup's worker thread can call this
    // directly.
    audio.runOnUiThread(new Runnable()
    {
        @Override
        public void run()
        {
            audio.removeDialog(3);

            audio.trackInfoTitle = item.title;
            // Artist, album and year are cleared so values left over from an earlier asset track
            // don't show with the stream's info.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = trackInfo.songTitle;
            audio.trackInfoDescription = item.description;

            // Runs after all six fields are set and before the dialog is created, because
            // onCreateDialog reads trackInfoText.
            buildTrackInfoText(audio);

            audio.showingTrackInfo = true;
            // Removing the dialog first makes onCreateDialog run again; otherwise the dialog from
            // an earlier track would come back with its old text.
            removeTrackInfoDialog(audio);
            audio.showDialog(2);

            Analytics.logEvent("Audio", "Show Track Info", "Shoutcast");
        }
    });
}

// -----------------------------------------------------------------

/**
 * Builds the text of dialog 2: the non-empty track info fields, one a line.
 */
static void buildTrackInfoText(Audio495995 audio)
{
    // A newline goes only between kept fields: title "A", artist "", album null, year "1999",
    // shoutcast "" and description "Live" give "A\n1999\nLive".
    StringBuilder text = new StringBuilder();
    for (String field : new String[] { audio.trackInfoTitle, audio.trackInfoArtist, audio.trackInfoAlbum,
            audio.trackInfoYear, audio.trackInfoShoutcast, audio.trackInfoDescription })
    {
        if (field != null && field.length() > 0)
        {
            text.append(text.length() > 0 ? "\n" : "").append(field);
        }
    }
    audio.trackInfoText = text.toString();
}

// -----------------------------------------------------------------

/**
 * Closes the asset file that the metadata read opened, if one is open.
 */
static void closeAssetFile(Audio495995 audio)
{
    if (audio.assetFileDescriptor != null)
    {
        try
        {
            // A failed close is only logged; the field is cleared either way, so a second call
            // does nothing.
            audio.assetFileDescriptor.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        audio.assetFileDescriptor = null;
    }
}

// -----------------------------------------------------------------

/**
 * Removes dialog 2, so the next showDialog(2) builds it afresh from the fields.
 */
static void removeTrackInfoDialog(Audio495995 audio)
{
    audio.removeDialog(2);
}
}
