/*
 * Holds one cache file's records in memory and converts them to and from JSON. Lookups and changes
 * take the map's own lock. File access in read and write takes a lock on the class, shared by
 * every map, so no two file operations overlap. Listeners are read from volatile fields and called
 * outside the lock, and merge folds in a second map while deciding which downloaded file survives.
 */
package com.obtano.harishverma;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one cache file, keyed by track uri. Every status change is told to
 * statusListener; a downloaded file that a merge makes redundant is deleted and told to
 * deleteListener. Safe to use from the service's thread and from background tasks.
 */
public class AudioCacheMap {
    /** Told of a file removed from the cache: the record's key, the file's path, and the outcome. */
    public interface DeleteListener {
        void onDeleted(String uri, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile DeleteListener deleteListener;
    volatile AudioCache.StatusListener statusListener;

    /**
     * LinkedHashMap keeps records in first-insertion order, which is also the order write puts
     * them in the file.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The record itself, or an empty one when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /** Sets the status, making the record if there is none; a change is told to statusListener. */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = record(key);
            // An unchanged status returns before the listener is called, so setting the same
            // status twice sends only one notice.
            if (item.state == status)
                return;
            item.state = status;
        }
        // The listener is read once into a local and called after the lock is released, so its
        // work never holds the map's lock, and a concurrent switch to null cannot strike between
        // the check and the call.
        AudioCache.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /** Whether the track's downloaded file is taken as cached. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // The cached flag lives in the record's wifiOnly field, which setCached, merge and write
        // also use; a missing record counts as not cached.
        return item != null && item.wifiOnly;
    }

    public synchronized void setCached(String key, boolean cached) {
        record(key).wifiOnly = cached;
    }

    /** The downloaded file's path, or "" when none was chosen. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        record(key).path = path;
    }

    /** A path in getDirectory() for the track's file: a hash of the uri and its last segment. */
    public String createPath(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getAbsolutePath();
    }

    /** The folder downloaded tracks are kept in, in shared storage. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** Records the play position of an existing record. */
    public synchronized void setProgress(String key, int progress) {
        // Unlike the setters above, this never creates a record, so progress for an unknown key is
        // dropped.
        CacheItem item = items.get(key);
        if (item != null)
            item.progress = progress;
    }

    /**
     * Folds the other map's records into this one; the other's record wins, except that a record
     * cached here is kept when the other's is not. When both are cached at different paths, this
     * map's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> theirs;
        synchronized (other) {
            // The other map is copied under its own lock, and this lock is taken only afterwards,
            // once per record, so the two are never held together and merges in opposite
            // directions cannot block each other.
            theirs = new ArrayList<CacheItem>(other.items.values());
        }
        for (CacheItem item : theirs) {
            String stale = null;
            synchronized (this) {
                CacheItem mine = items.get(item.fileName);
                // Cases: with no record here, or one not cached, theirs goes in. With ours cached
                // and theirs not, ours stays. With both cached at one path, theirs replaces ours
                // and the file stays. With both cached at different paths, theirs replaces ours
                // and our file is deleted.
                if (mine != null && mine.wifiOnly) {
                    if (!item.wifiOnly)
                        continue;
                    if (!mine.path.equals(item.path))
                        stale = mine.path;
                }
                items.put(item.fileName, item);
            }
            if (stale != null) {
                File file = new File(stale);
                // A file that is already gone counts as deleted, and deletion runs outside the
                // lock so disk work does not hold up other callers.
                boolean deleted = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(item.fileName, stale, deleted);
            }
        }
    }

    /** Reads a cache file from the app's files folder; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        byte[] data;
        synchronized (AudioCacheMap.class) {
            // readFully also restores the backup an interrupted AtomicFile write leaves behind, so
            // a crash mid-write yields the last complete file.
            data = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = root.getJSONObject(key);
                CacheItem item = new CacheItem(key);
                // A missing field fails with JSONException and an unknown status name with
                // IllegalArgumentException from valueOf; both end the read as one IOException
                // naming the file.
                item.state = CacheItem.Status.valueOf(o.getString("status"));
                item.wifiOnly = o.getBoolean("cached");
                item.path = o.getString("path");
                item.progress = o.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(fileName + ": " + e.getMessage(), e);
        }
        return map;
    }

    /** Writes the map to a cache file in the app's files folder, replacing it whole. */
    void write(Context context, String fileName) throws IOException {
        byte[] data;
        synchronized (this) {
            try {
                JSONObject root = new JSONObject();
                for (CacheItem item : items.values()) {
                    root.put(item.fileName, new JSONObject()
                        .put("status", item.state.name())
                        .put("cached", item.wifiOnly)
                        .put("path", item.path)
                        .put("progress", item.progress));
                }
                // The JSON is built under the map's lock for a consistent snapshot, and written
                // after that lock is released, so the map stays usable during the disk write.
                data = root.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        // AtomicFile does not guard against other threads: a read during a write drops the write.
        synchronized (AudioCacheMap.class) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
            FileOutputStream out = file.startWrite();
            try {
                out.write(data);
                file.finishWrite(out);
            } catch (IOException e) {
                // failWrite discards the partial file and leaves the previous version in place.
                file.failWrite(out);
                throw e;
            }
        }
    }

    /**
     * Callers must already hold this map's lock; for a new key it creates and inserts an empty
     * record.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }
}
