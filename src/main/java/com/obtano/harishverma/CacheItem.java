/*
 * Holds one audio cache record: the track's uri as its key, its Status, the downloaded file's path
 * and download progress. A record starts as NONE with empty strings and no progress.
 */
package com.obtano.harishverma;

/**
 * One record of the audio cache: the state of a track, keyed by its uri, and where its downloaded
 * file lives.
 */
public class CacheItem {
    /** What the cache and the player know about a track. */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The record's key: the track uri. */
    public String fileName = "";
    public Status state = Status.NONE;
    /** Set while the downloaded file is taken as cached (AudioCacheMap.setCached / isCached). */
    public boolean wifiOnly;

    String path = "";
    int progress;

    /**
     * Package-private, so code outside the package gets records only through empty().
     */
    CacheItem(String key) {
        fileName = key;
    }

    /** A new record with no key, as given for a track the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
