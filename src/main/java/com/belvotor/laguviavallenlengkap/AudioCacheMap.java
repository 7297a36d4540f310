package com.belvotor.laguviavallenlengkap;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by key (the requested URI) in least-recently-used order. Past its size the oldest
 * item is dropped, its file deleted and the result reported to the delete listener. A cache file
 * holds one map as JSON in the app's files. The loader, saver and updater services read and
 * write it on their worker threads, so every method that touches the items is synchronized.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The application context, handed over by AudioCacheService.onCreate; the cache directory
     * lies in its files.
     */
    static Context appContext;

    DeleteListener deleteListener;
    CacheManagerApi.CacheStateListener stateListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                File file = new File(getDirectory(), eldest.getValue().fileName);
                if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getAbsolutePath(), success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Adds the other map's items that this one lacks. For a key in both, a downloaded item wins
     * over one that is not.
     */
    synchronized void merge(AudioCacheMap other) {
        for (CacheItem item : other.snapshot()) {
            CacheItem mine = items.get(item.key);
            if (mine == null || (!mine.downloaded && item.downloaded)) {
                items.put(item.key, item);
            }
        }
    }

    private synchronized ArrayList<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    String getDirectory() {
        return new File(appContext.getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * A name that no file in the cache directory has yet, with the extension of the URI's path.
     */
    String createFileName(String uri) {
        String path = Uri.parse(uri).getPath();
        String extension = "";
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            extension = path.substring(path.lastIndexOf('.'));
        }
        String name;
        do {
            name = UUID.randomUUID() + extension;
        } while (new File(getDirectory(), name).exists());
        return name;
    }

    synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * The item's file in the cache directory, or "" while it has no file name.
     */
    synchronized String getFilePath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(String filenameOrUri) {
        CacheItem item = find(filenameOrUri);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String filenameOrUri) {
        CacheItem item = find(filenameOrUri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        notifyState(uri, status);
    }

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.status = status;
        }
        notifyState(uri, status);
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    private void notifyState(String uri, CacheItem.Status status) {
        if (stateListener != null) {
            stateListener.onStateChanged(uri, status);
        }
    }

    private CacheItem find(String filenameOrUri) {
        CacheItem item = items.get(filenameOrUri);
        if (item == null && filenameOrUri != null && filenameOrUri.length() > 0) {
            for (CacheItem candidate : items.values()) {
                if (filenameOrUri.equals(candidate.fileName)) {
                    return candidate;
                }
            }
        }
        return item;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Reads the cache file of that name from the app's files. A missing file throws
     * FileNotFoundException, one that is not a cache map an IOException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.fileName = json.getString("fileName");
                item.downloaded = json.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes this map, oldest item first, to the cache file of that name in the app's files.
     */
    void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : snapshot()) {
                array.put(new JSONObject().put("key", item.key).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
