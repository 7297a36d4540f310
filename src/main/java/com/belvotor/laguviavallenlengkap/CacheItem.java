package com.belvotor.laguviavallenlengkap;

/**
 * One entry of an audio cache map: the URI it was requested by, the name of its file in the cache
 * directory, whether that file is downloaded, and the state and progress of its download.
 */
public final class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
