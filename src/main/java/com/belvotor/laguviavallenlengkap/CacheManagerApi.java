/*
 * Declares what a bound client can ask of the audio cache: lookups by requested URI or by cache
 * file name, downloads, and updates to an item's downloaded flag, state and progress.
 */
package com.belvotor.laguviavallenlengkap;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can ask of the audio cache.
 */
public interface CacheManagerApi {

    /**
     * AudioCacheMap calls it after setStatus and setProgressAndStatus, but not after setProgress
     * alone.
     */
    interface CacheStateListener {
        void onStateChanged(String key, CacheItem.Status state);
    }

    String getCacheDirectory();

    boolean deleteCacheItem(String requestedUri);

    boolean download(String requestedUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadIfAbsent(String uri);

    boolean isCached(String filenameOrUri);

    boolean isLoaded(String uri);

    String getCacheFileName(String uri);

    String getCacheFilePath(String uri);

    CacheItem getCacheItem(String filenameOrUri);

    void setItemFlag(String requestedUri, boolean downloaded);

    void setCacheItemState(String key, CacheItem.Status state);

    void setCacheProgress(String key, int progress);

    void setCacheItemStateWithProgress(String key, int progress, CacheItem.Status state);
}
