/*
 * Holds a playlist's details and its AudioItem tracks. Storage loads a playlist from a JSON file
 * in the app's files or saves one to it, and keeps a volatile state so another thread can cancel a
 * load. A Playlist is made from a Storage by copying the loaded fields. Expander builds a playlist
 * in memory from parallel arrays, and its build copies the Expander's category, flags, version and
 * metadata onto it.
 */
package com.belvotor.laguviavallenlengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Storage reads and writes it as a JSON file in the app's files, and
 * Expander builds one from arrays of track details.
 */
final class Playlist
{
String  id;
String  title;
String  category = "";
int     flags;
int     version;
String  metadata = "";

final List<AudioItem>  tracks = new ArrayList<>();

// -----------------------------------------------------------------

private Playlist(String id, String title)
{
    this.id = id;
    this.title = title;
}

// -----------------------------------------------------------------

Playlist(Storage storage, Context context)
{
    // Needs storage.playlist to be set, either by a load that reached the end or by
    // Storage(Playlist); the tracks go into a new list, but the AudioItems themselves are shared.
    this(storage.playlist.id, storage.playlist.title);
    copyDetails(storage.playlist.category, storage.playlist.flags, storage.playlist.version, storage.playlist.metadata);
    tracks.addAll(storage.playlist.tracks);
}

// -----------------------------------------------------------------

private void copyDetails(String category, int flags, int version, String metadata)
{
    this.category = category;
    this.flags = flags;
    this.version = version;
    this.metadata = metadata;
}

// ---------------------------------------------------------------------------

static final class Storage
{
    enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

    /**
     * Volatile so a CANCELLED state set from another thread is seen by the checks inside load.
     */
    volatile State  state = State.PENDING;
    /**
     * Read from the file by load; save writes the current time to the file but does not update
     * this field.
     */
    long            savedTimeMillis;
    private Playlist  playlist;

    Storage()
    {
    }

    Storage(Playlist playlist)
    {
        this.playlist = playlist;
    }

    boolean isCancelled()
    {
        return state == State.CANCELLED;
    }

    // A missing file throws FileNotFoundException. A file that is not a playlist leaves FAILED,
    // and a load cancelled from another thread stops at the next line or track.
    void load(Context context, String filename) throws IOException
    {
        state = State.RUNNING;
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // A cancel returns at once, leaving the state CANCELLED and the earlier playlist
                // in place.
                if (isCancelled())
                {
                    return;
                }
                text.append(line).append('\n');
            }
        }

        try
        {
            JSONObject json = new JSONObject(text.toString());
            Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
            loaded.copyDetails(json.getString("category"), json.getInt("flags"), json.getInt("version"), json.getString("metadata"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++)
            {
                if (isCancelled())
                {
                    return;
                }
                JSONObject track = tracks.getJSONObject(i);
                loaded.tracks.add(new AudioItem(track.getString("filename"), track.getString("title"),
                        track.getString("description"), track.getString("type")));
            }
            // A cancel that arrives after the last track still installs the parsed playlist, but
            // the state stays CANCELLED rather than DONE.
            savedTimeMillis = json.getLong("savedTimeMillis");
            playlist = loaded;
            if (!isCancelled())
            {
                state = State.DONE;
            }
        }
        catch (JSONException e)
        {
            // Unlike save, load throws nothing here, so a caller must check for FAILED after load
            // returns.
            state = State.FAILED;
        }
    }

    /**
     * Needs a playlist, set by Storage(Playlist) or by an earlier load.
     */
    void save(Context context, String filename) throws IOException
    {
        state = State.RUNNING;
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks)
            {
                tracks.put(new JSONObject().put("filename", item.filename).put("title", item.title)
                        .put("description", item.description).put("type", item.type));
            }
            JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("category", playlist.category).put("flags", playlist.flags)
                    .put("version", playlist.version).put("metadata", playlist.metadata)
                    .put("tracks", tracks).put("savedTimeMillis", System.currentTimeMillis());
            out.write(json.toString().getBytes("UTF-8"));
            state = State.DONE;
        }
        catch (JSONException e)
        {
            // A JSON failure is marked FAILED and rethrown as an IOException.
            state = State.FAILED;
            throw new IOException(e);
        }
    }
}

// ---------------------------------------------------------------------------

static final class Expander
{
    enum State { PENDING, RUNNING, DONE, CANCELLED }

    volatile State  state = State.PENDING;
    String  category = "";
    int     flags;
    int     version;
    String  metadata = "";

    private final Playlist  playlist;

    Expander(String id, String title)
    {
        playlist = new Playlist(id, title);
    }

    // Adds one track per filename, stopping once cancelled.
    Expander addTracks(String[] filenames, String[] titles, String[] descriptions, String[] trackTypes)
    {
        state = State.RUNNING;
        // The length of filenames sets the count, so the other three arrays must be at least as
        // long; for example, three filenames add three tracks. A cancel stops before the next
        // track and keeps the tracks already added.
        for (int i = 0; i < filenames.length && !isCancelled(); i++)
        {
            playlist.tracks.add(new AudioItem(filenames[i], titles[i], descriptions[i], trackTypes[i]));
        }
        return this;
    }

    Playlist build()
    {
        // The Expander's fields are copied only at this point, so set them before calling build;
        // calling build without addTracks gives a playlist with no tracks.
        playlist.copyDetails(category, flags, version, metadata);
        if (!isCancelled())
        {
            state = State.DONE;
        }
        return playlist;
    }

    void cancel()
    {
        // Takes effect between tracks in addTracks and keeps build from marking the state DONE.
        state = State.CANCELLED;
    }

    boolean isCancelled()
    {
        return state == State.CANCELLED;
    }
}
}
