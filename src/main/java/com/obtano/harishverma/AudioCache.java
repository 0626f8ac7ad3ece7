/*
 * Every call names a track by its uri; StatusListener is how status changes, such as those from
 * downloads, reach whoever watches a record.
 */
package com.obtano.harishverma;

/**
 * The audio cache as AudioCacheService offers it: records of tracks, keyed by uri, and their
 * downloads.
 */
public interface AudioCache {
    /** Told of every change of a record, with the record's status after it. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }

    boolean isAvailable(String uri);

    CacheItem getItem(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    boolean downloadItem(String uri);

    boolean deleteItem(String uri);
}
