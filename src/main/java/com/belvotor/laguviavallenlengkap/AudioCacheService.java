/*
 * Keeps one in-memory audio cache map for the current cache file and hands the slow work to other
 * services: loading a cache file, saving it, downloading audio files, and updating entries that
 * belong to another cache file. The results come back as local broadcasts, which four inner
 * receivers turn into changes on the map and into the service's own AudioCache broadcasts. Shared
 * state includes the current, loading, saving and queued file names, a registry of maps keyed by
 * file name, and two timestamps. A save is due only while the last change is newer than the last
 * save. Each started download raises a counter and puts the service in the foreground. When the
 * counter falls back to zero, the service saves any changes and leaves the foreground.
 */
package com.belvotor.laguviavallenlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most CacheManagerApi queries delegate to the current cacheMap and return an empty or false
 * default when that map is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManagerApi {

    /**
     * Registry of maps by cache file name, shared by every instance through the static field. It
     * stays null until the first registerCacheMap call, so getCacheMap returns null before then.
     * The saver intent carries only a file name, and the map is put in this registry under that
     * name first.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    LocalBroadcastManager localBroadcastManager;
    /**
     * An empty string means no cache file has been chosen yet. download() sends this value as
     * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares it to decide whether a finished
     * download belongs to the current file.
     */
    String currentFilename = "";

    /**
     * Name of the cache file whose load is in flight. startLoad will not start a second load for
     * the same name. The loader receiver reacts to CANCELLED, FILE_NOT_FOUND and ERROR only when
     * they match this name. onCreate sets it to "" and a finished or failed load resets it to "".
     */
    private String loadingFilename;
    /**
     * Guard for the saver in the same way: startSaver skips a name equal to this one, and any
     * saver outcome for the name clears it.
     */
    private String savingFilename;
    /**
     * A load waiting for the running save to end. Each saver outcome starts a load for it when it
     * is non-empty and then clears it.
     */
    private String queuedFilename = "";
    /**
     * Taken from the saver's TIMESTAMP extra, or 0 when that extra is absent. Example: a change at
     * 1000 and a save reporting 1200 leave nothing pending, while a later change at 1300 makes a
     * save due again.
     */
    private long lastSaveTime;
    /**
     * Set to System.currentTimeMillis() on every item state change, and on each load or merge the
     * loader receiver accepts.
     */
    private long lastChangeTime;

    /**
     * URIs whose download has been started or announced. The field is set back to null each time
     * the set empties, so every reader checks it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per startDownloadForeground call and lowered once per released download. It is
     * clamped at 0, and reaching 0 triggers saveIfModified and stopForeground(true).
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates change the text of
     * one shared builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Each receiver field is non-null only while its receiver is registered. onCreate registers a
     * receiver only when its field is null, and onDestroy unregisters it and nulls the field.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Every download posts under the same notification id, so a single notification stands for all
     * running downloads. Each call must be matched by exactly one decrement in a receiver, or the
     * service never leaves the foreground.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * A null or empty file name is ignored. A null map removes the entry instead of storing null,
     * because ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
       if (filename != null && filename.length() > 0) {
           if (cacheMaps == null) {
               cacheMaps = new ConcurrentHashMap<>();
           }
           if (cacheMap != null) {
               cacheMaps.put(filename, cacheMap);
           } else {
               cacheMaps.remove(filename);
           }
       }
    }

    /**
     * Returns null for an empty name, for an unregistered name, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
       if (filename != null && filename.length() > 0) {
           if (cacheMaps != null) {
               return cacheMaps.get(filename);
           }
       }
       return null;
    }

    /**
     * Reads the "notfound_" + filename flag from the service's private preferences, defaulting to
     * false. An empty name always yields false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean found = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                found = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return found;
    }

    /**
     * Stores the flag as true with apply(), which writes asynchronously. A null or empty name is
     * skipped. No code here ever sets the flag back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last save.
     * startSaver still skips the call if that same name is already being saved.
     */
    private void saveIfModified() {
        if (hasPendingChanges()) {
            startSaver(currentFilename,cacheMap);
        }
    }

    /**
     * Handles loader outcomes. A load with MERGE_AND_DELETE folds another cache file into the
     * current map and discards that file. A plain load matters only when it is for
     * currentFilename. The other outcomes report a failure only for the load recorded in
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path: the loaded map for another file absorbs the current map and
                    // takes its place under the current name.
                    if (intent.getBooleanExtra("com.belvotor.laguviavallenlengkap.extra.MERGE_AND_DELETE", false)) {
                        boolean saveAsCurrent = false;
                        // A merge request for the current file itself changes nothing and
                        // broadcasts nothing.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry. If it is not
                            // registered, the merge is skipped entirely.
                            AudioCacheMap otherCache = getCacheMap(filename);
                            if (otherCache != null) {
                                // The listeners are moved over first, so state changes and
                                // deletions on the adopted map reach this service.
                                otherCache.deleteListener = deleteListener;
                                otherCache.stateListener = itemListener;
                                if (otherCache != cacheMap && cacheMap != null) {
                                    // Called on otherCache, so the combined result lives in
                                    // otherCache, which then replaces cacheMap.
                                    otherCache.merge(cacheMap);
                                }
                                cacheMap = otherCache;
                                // From here on, the registry holds the merged map under the
                                // current name, not under the other file's name.
                                registerCacheMap(currentFilename,cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The other file's data now lives in the current
                                // map, so its file is deleted.
                                File localFile = getFileStreamPath(filename);
                                final String localPath = localFile.getAbsolutePath();
                                if (localFile.exists()) {
                                    // The delete outcome is ignored; the callback does nothing.
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onFileDeleted(boolean successful) {
                                                }
                                            });
                                    task.execute(localPath);
                                }
                                // Marked not found so that isMarkedNotFound later reports true for
                                // the removed file.
                                markNotFound(AudioCacheService.this,filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    // Dropped from the registry, so getCacheMap for the other file
                                    // now returns null.
                                    cacheMaps.remove(filename);
                                }
                                saveAsCurrent = true;
                            }
                        }
                        if (saveAsCurrent) {
                            // Counts as a change, so the next saveIfModified writes the merged map
                            // under the current name. The broadcast carries the other file's name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                       }
                    } else if (filename.equals(currentFilename)) {
                        // With the loaded map registered under the name, it becomes current after
                        // absorbing the old map. If the name is not registered, switchCurrent
                        // creates a fresh map and starts another load instead.
                        switchCurrent(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamped as a change, so the adopted or merged map will be saved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after the broadcast, which lets a new load of the same name
                        // start from then on.
                        loadingFilename = "";
                    }
                }
                return;
            }
            // A cancellation counts only for the load being tracked.
            if ("com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            // A missing file during a merge only sets the not-found flag. For the tracked plain
            // load, it is reported as an error with no message.
            if ("com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
                if (intent.getBooleanExtra("com.belvotor.laguviavallenlengkap.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            // Errors during a merge are dropped silently. A plain-load error is reported only for
            // the tracked file.
            if ("com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
                if (!intent.getBooleanExtra("com.belvotor.laguviavallenlengkap.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Turns map deletions into DELETED broadcasts, or into an ERROR broadcast whose message names
     * the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key,path);
            } else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * Every item state change stamps lastChangeTime, so any status update makes a save due. The
     * status is broadcast as its enum name with the key, then forwarded to listener when one is
     * set.
     */
    private CacheManagerApi.CacheStateListener itemListener = new CacheManagerApi.CacheStateListener() {
        @Override
        public void onStateChanged(String key, CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.belvotor.laguviavallenlengkap.extra.STATUS", state.name());
            localIntent.putExtra("com.belvotor.laguviavallenlengkap.extra.FILE", key);
            localBroadcastManager.sendBroadcast(localIntent);
            if (listener != null) {
                listener.onStateChanged(key,state);
            }
        }
    };

    /**
     * If no map is registered under filename, a new empty map is registered and a load is started,
     * and the old current map is left without being merged. Otherwise the registered map is
     * adopted, absorbing the old one when mergeCurrent is set. Example: switching to "b" with
     * nothing registered registers an empty map for "b" and starts loading "b". When LOADED for
     * "b" arrives, this method runs again and adopts the registered map.
     */
    final void switchCurrent(String filename, boolean mergeCurrent) {
        AudioCacheMap otherCache = getCacheMap(filename);
        if (otherCache == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(),deleteListener);
            cacheMap.stateListener = itemListener;
            registerCacheMap(filename,cacheMap);
            startLoad(filename);
        } else {
            otherCache.deleteListener = deleteListener;
            otherCache.stateListener = itemListener;
            if (mergeCurrent && cacheMap != null && otherCache != cacheMap) {
                otherCache.merge(cacheMap);
            }
            cacheMap = otherCache;
        }
        currentFilename = filename;
    }

    final void startLoad(String filename)
    {
        // Skips a null or empty name, or the name already loading. The intent has no action, only
        // FILENAME. A load started here for the queued name also empties the queue.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap map)
    {
        // Skips a null or empty name, a null map, or a name already being saved. The map is
        // registered under the name before the saver starts, and the intent carries only the name.
        // The saver is started as a foreground service.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(filename,map);
            intent.putExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Each of the three outcomes frees savingFilename and then starts any queued load. Only SAVED
     * also updates lastSaveTime and sends the AudioCache SAVED broadcast.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguviavallenlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // With no TIMESTAMP extra this becomes 0, so any later change time above 0
                    // counts as pending.
                    lastSaveTime = intent.getLongExtra("com.belvotor.laguviavallenlengkap.extra.TIMESTAMP", 0L);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFilename = "";
                    // The queued load starts only now that the save has ended, whatever its
                    // outcome.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.belvotor.laguviavallenlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.belvotor.laguviavallenlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests this service sends for downloads that belong
     * to another cache file. SAVED always broadcasts DOWNLOADED and fires the autoplay intent when
     * requested. A foreground slot is released only for a URI still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguviavallenlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String requestedUri = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.KEY");
                if (requestedUri != null && requestedUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.PATH");
                    if (intent.getBooleanExtra("com.belvotor.laguviavallenlengkap.extra.AUTOPLAY", false)) {
                        // The PendingIntent is sent as it is. If it has been cancelled, autoplay
                        // is skipped with no message.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvotor.laguviavallenlengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Only a download tracked as pending holds a foreground slot, so only such a
                    // download lowers the counter.
                    if (isPending(requestedUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestedUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(requestedUri, toPath);
                        --activeDownloads;
                        // At zero, any due save starts before stopForeground(true) removes the
                        // download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(requestedUri, toPath);
                    }
                }
                return;
            }
            // A cancelled update only releases the pending entry and its foreground slot; nothing
            // is broadcast.
            if ("com.belvotor.laguviavallenlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String requestedUri = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.KEY");
                if (requestedUri != null && requestedUri.length() > 0 && isPending(requestedUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(requestedUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
                return;
            }
            // An update error is handled like a cancellation: there is no broadcast, only the
            // release of a pending slot.
            if ("com.belvotor.laguviavallenlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String requestedUri = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.KEY");
                if (requestedUri != null && requestedUri.length() > 0 && isPending(requestedUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(requestedUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * isOurs is true when the download was requested for the current cache file. Events for other
     * files are still applied when their URI exists in the current map. A finished download that
     * is not ours is also forwarded to AudioCacheUpdater so that its own cache file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameCheckStr = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isOurs = (filenameCheckStr != null && filenameCheckStr.equals(currentFilename));
            if ("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String requestedUri = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI");
                // Marks the item DOWNLOADING and adds it to the pending set. Because the set is an
                // ArraySet, a URI that download() already added stays a single entry. The event is
                // then rebroadcast under the AudioCache action.
                if (requestedUri != null && requestedUri.length() > 0 && (isOurs || cacheMap.hasItem(requestedUri))) {
                    String toPath = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.TO_PATH");
                    cacheMap.setStatus(requestedUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(requestedUri);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI", requestedUri);
                    localIntent.putExtra("com.belvotor.laguviavallenlengkap.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            // Applied to the current map when the download is ours or its URI is known. The
            // forwarding below depends only on isOurs, so a URI known here but requested for
            // another file takes both paths.
            if ("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String requestedUri = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI");
                if (requestedUri != null && requestedUri.length() > 0) {
                    if (isOurs || cacheMap.hasItem(requestedUri)) {
                        String toPath = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.TO_PATH");
                        cacheMap.setDownloaded(requestedUri, true);
                        cacheMap.setStatus(requestedUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.belvotor.laguviavallenlengkap.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvotor.laguviavallenlengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set, because
                        // isPending reads that set.
                        boolean releaseForeground = (isOurs || isPending(requestedUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestedUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(requestedUri, toPath);
                        if (releaseForeground) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // Forwarding needs the other file's name, the URI and the target path to be
                    // non-empty. Otherwise the download is not recorded anywhere else.
                    if (!isOurs) {
                        // record the download in the cache file it belongs to
                        final String toPath = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.TO_PATH");
                        if ((filenameCheckStr != null && !filenameCheckStr.isEmpty()) && (requestedUri != null && !requestedUri.isEmpty()) && (toPath != null && !toPath.isEmpty())) {
                            // The intent is built from an action, a null data Uri and an explicit
                            // component.
                            Intent intent2 = new Intent("com.belvotor.laguviavallenlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies all downloader extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and then sets the file, key and path explicitly.
                            intent2.putExtras(intent.getExtras());
                            intent2.putExtra("com.belvotor.laguviavallenlengkap.extra.AUDIO_CACHE_FILENAME", filenameCheckStr);
                            intent2.putExtra("com.belvotor.laguviavallenlengkap.extra.KEY", requestedUri);
                            intent2.putExtra("com.belvotor.laguviavallenlengkap.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else if ("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification with the last path segment of the target.
                // Example: ".../cache/song.mp3" shows "song.mp3". A backslash is used only when
                // there is no slash. Both byte counts are cast to int for setProgress.
                String requestedUri = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI");
                if (requestedUri != null && requestedUri.length() > 0 && (isOurs || cacheMap.hasItem(requestedUri))) {
                    long progressBytes = intent.getLongExtra("com.belvotor.laguviavallenlengkap.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.belvotor.laguviavallenlengkap.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.TO_PATH");
                    String displayPath = "";
                    if (toPath != null) {
                        displayPath = toPath;
                        int ix = toPath.lastIndexOf('/');
                        if (ix < 0) {
                            ix = toPath.lastIndexOf('\\');
                        }
                        if (ix >= 0) {
                            displayPath = toPath.substring(ix + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Sets the item to CANCELLED and releases its slot when it is ours or pending,
                // saving and leaving the foreground once none remain.
                String requestedUri = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI");
                if (requestedUri != null && requestedUri.length() > 0 && (isOurs || cacheMap.hasItem(requestedUri))) {
                    cacheMap.setStatus(requestedUri, CacheItem.Status.CANCELLED);
                    if ((isOurs || isPending(requestedUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestedUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                // The downloader's message is rebroadcast when present. Otherwise a generic error
                // with an empty FILE extra is sent. The slot release follows the same rule as
                // cancellation.
                String requestedUri = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI");
                if (requestedUri != null && requestedUri.length() > 0 && (isOurs || cacheMap.hasItem(requestedUri))) {
                    cacheMap.setStatus(requestedUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.belvotor.laguviavallenlengkap.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }
                    if ((isOurs || isPending(requestedUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestedUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A strict comparison, so equal timestamps count as saved.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The channel id matches the channel created in onCreate. setOnlyAlertOnce keeps repeated
     * progress updates from alerting again. The builder is kept, so download() resets the content
     * text to "" before each new foreground notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        // The static app contexts for AudioCacheMap and NetworkUtil are set before anything else
        // uses them.
        super.onCreate();
        AudioCacheMap.appContext = getApplicationContext();
        NetworkUtil.appContext = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low-importance, with no
        // badge, lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, it will only be created if it doesn't already exist
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map. It is replaced only if it is null or the
        // shared EMPTY instance, and in both cases it gets the state listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(),deleteListener);
        }
        cacheMap.stateListener = itemListener;
        // Receivers go through LocalBroadcastManager, so they see only in-process broadcasts. Each
        // filter needs CATEGORY_DEFAULT because every sender here adds that category.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvotor.laguviavallenlengkap.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // The guards start as empty strings, so name comparisons against them never see null.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvotor.laguviavallenlengkap.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.belvotor.laguviavallenlengkap.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory() {
        // Only delegates; no cache memory is freed here.
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond making sure the
     * service is running. START_NOT_STICKY means the system does not recreate the service after
     * killing it unless intents are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.belvotor.laguviavallenlengkap.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.belvotor.laguviavallenlengkap.AudioCache.action.SAVE_CACHE")) {
            String saveFilename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
            // Without a FILENAME extra, the current file is saved.
            if ((saveFilename == null || saveFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                saveFilename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, for example, a change at 500
            // and a save at 700 skip the save.
            if (!intent.getBooleanExtra("com.belvotor.laguviavallenlengkap.extra.ONLY_IF_CHANGED",false) || hasPendingChanges()) {
                saveCache(saveFilename);
            }
        } else if (action.equals("com.belvotor.laguviavallenlengkap.AudioCache.action.LOAD_CACHE")) {
            String loadFilename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
            // Without a name, the current file is reloaded, unless a load of it is already
            // running.
            if ((loadFilename == null || loadFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                loadFilename = currentFilename;
            }
            startLoad(loadFilename);
        } else if (action.equals("com.belvotor.laguviavallenlengkap.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.belvotor.laguviavallenlengkap.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.belvotor.laguviavallenlengkap.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.belvotor.laguviavallenlengkap.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvotor.laguviavallenlengkap.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used here.
            download(fromUri,overwrite,autoplay,autoplayIntent);
        } else if (action.equals("com.belvotor.laguviavallenlengkap.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI");
            deleteCacheItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only delegates; removing the task does not stop downloads or saves here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no saver or loader result can reach this service
        // after destruction.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver re-registers the map under currentFilename, so the registry still holds it
        // after cacheMap is nulled below.
        saveIfModified();
        if (cacheMap != null) {
            // The listeners are detached, so the map no longer calls back into this destroyed
            // service.
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT, so receivers in this
     * process must filter on that category.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String requestedUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI", requestedUri);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the file already on disk, in place of starting a transfer.
     */
    private void broadcastAlreadyInCache(String requestedUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI", requestedUri);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String requestedUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI", requestedUri);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first parameter goes into the FILE extra. The delete paths pass the item key there.
     */
    final void broadcastErrorMessage(String path, String message) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.FILE", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is an empty string, so a listener cannot tie this error to any item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguviavallenlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguviavallenlengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * When set, it receives every item state change after the service's own broadcast.
     */
    private CacheStateListener listener;

    /**
     * This initializer uses deleteListener, so it must stay declared after it; placed earlier, the
     * map would receive a null delete listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(),deleteListener);

    /**
     * The set is created lazily, and the same URI added twice stays a single entry.
     */
    private void addPendingDownload(String requestedUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(requestedUri);
    }

    /**
     * False for a null URI or while nothing is pending.
     */
    final boolean isPending(String requestedUri) {
        return (pendingDownloads != null && requestedUri != null && pendingDownloads.contains(requestedUri));
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * No change check is made here. A duplicate save is stopped only by the savingFilename guard
     * in startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename,cacheMap);
    }

    @Override
    public final boolean deleteCacheItem(final String requestedUri) {
        if (cacheMap == null || requestedUri == null || requestedUri.length() == 0 || !NetworkUtil.isAvailable()) {
            return false;
        }
        if (cacheMap.isCached(requestedUri)) {
            final String localPath = cacheMap.getFilePath(requestedUri);
            // An empty stored path leaves the item untouched but still returns true.
            if (localPath != null && localPath.length() > 0) {
                File localFile = new File(localPath);
                if (localFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean successful) {
                                    // Only a successful delete clears the downloaded flag and puts
                                    // the item back to READY before the DELETED broadcast.
                                    if (successful) {
                                        cacheMap.setDownloaded(requestedUri, false);
                                        cacheMap.setStatus(requestedUri, CacheItem.Status.READY);
                                        broadcastDeleted(requestedUri, localPath);
                                    } else {
                                        broadcastErrorMessage(requestedUri, getString(R.string.unable_to_delete_file, localPath));
                                    }
                                }
                            });
                    task.execute(localPath);
                } else {
                    // When the file is already gone, the item is reset at once without any
                    // broadcast.
                    cacheMap.setDownloaded(requestedUri, false);
                    cacheMap.setStatus(requestedUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean download(String requestedUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(requestedUri)) {
            return true;
        }
        if (cacheMap != null && requestedUri != null && requestedUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(requestedUri)) {
                final String localPath = cacheMap.getFilePath(requestedUri);
                if (new File(localPath).exists()) {
                    // Set to READY and reported as ALREADY_IN_CACHE, with no download and no
                    // foreground slot.
                    cacheMap.setStatus(requestedUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(requestedUri, localPath);
                    return true;
                }
            }
            if (NetworkUtil.isAvailable()) {
                // The service goes foreground only for a download that is started, so it stays
                // alive while the request is prepared and run.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                // QUEUED is set before the file name is created, so the item shows as waiting
                // while the request is prepared.
                cacheMap.setStatus(requestedUri, CacheItem.Status.QUEUED);
                // Make sure cache directory exists
                new File(cacheMap.getDirectory()).mkdirs();
                // The file name is stored first, so getFilePath below returns the path the
                // downloader must write to.
                String toPath = cacheMap.createFileName(requestedUri);
                cacheMap.setFileName(requestedUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI", requestedUri);
                intent.putExtra("com.belvotor.laguviavallenlengkap.extra.TO_PATH", cacheMap.getFilePath(requestedUri));
                intent.putExtra("com.belvotor.laguviavallenlengkap.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.belvotor.laguviavallenlengkap.extra.AUTOPLAY", autoplay);
                // Records which cache file this download belongs to. If currentFilename changes
                // before the download completes, the result is handled as not ours and forwarded
                // to the updater.
                intent.putExtra("com.belvotor.laguviavallenlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.belvotor.laguviavallenlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.belvotor.laguviavallenlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false, whatever overwrite was passed
                // in.
                intent.putExtra("com.belvotor.laguviavallenlengkap.extra.OVERWRITE", false);
                // An HTML response is listed as unacceptable, so the downloader can reject an
                // error page served in place of audio.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.belvotor.laguviavallenlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Once added, a second download() for the same URI returns at its first check,
                // without taking another foreground slot.
                addPendingDownload(requestedUri); // record as pending immediately
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadIfAbsent(String uri) {
        // Never overwrites and never autoplays, so a file already on disk is only reported as
        // ALREADY_IN_CACHE.
        return download(uri,false,false,null);
    }

    @Override
    public final boolean isCached(String filenameOrUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(filenameOrUri);
        }
        return false;
    }

    @Override
    public final boolean isLoaded(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    @Override
    public final String getCacheFileName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }

    @Override
    public final String getCacheFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    @Override
    public final CacheItem getCacheItem(String filenameOrUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(filenameOrUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setItemFlag(String requestedUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(requestedUri,downloaded);
        }
    }

    @Override
    public final void setCacheItemState(String key, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key,state);
        }
    }

    @Override
    public final void setCacheProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key,progress);
        }
    }

    @Override
    public final void setCacheItemStateWithProgress(String key, int progress, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key,progress,state);
        }
    }
}
