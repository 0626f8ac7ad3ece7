/*
 * Records a finished download in a cache file other than the current one. It uses the registered
 * map when there is one, so the in-memory records and the file stay alike. Requests run one at a
 * time on IntentService's worker thread, and the outcome goes out as a local broadcast.
 */
package com.obtano.harishverma;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED (its one action): records a finished download (KEY, PATH) in the cache file named by
 * AUDIO_CACHE_FILENAME, which is not the service's current one. The map registered under that
 * name is updated if there is one, else the file is read (or begun); the map is then written.
 * Answers SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, CANCELLED when the downloaded file
 * is gone, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the id after the saver's, so both services can be in the foreground at once, each
        // with its own notification.
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obtano.harishverma.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obtano.harishverma.extra.KEY");
        String path = intent.getStringExtra("com.obtano.harishverma.extra.PATH");
        String result = "SAVED";
        // A download whose file has already disappeared is not recorded at all.
        if (!new File(path).exists()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // No file yet means this is the first record, so a fresh map is started.
                        // Any other read failure skips the update and answers ERROR without
                        // writing.
                        map = new AudioCacheMap(null);
                    }
                }
                // Path and cached flag are set before the status, so a status listener on a
                // registered map sees a complete record when it is told of DOWNLOADED.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.obtano.harishverma.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obtano.harishverma.extra.KEY", key);
        broadcast.putExtra("com.obtano.harishverma.extra.PATH", path);
        broadcast.putExtra("com.obtano.harishverma.extra.AUTOPLAY", intent.getBooleanExtra("com.obtano.harishverma.extra.AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; a missing AUTOPLAY_INTENT goes out
        // as null.
        broadcast.putExtra("com.obtano.harishverma.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.obtano.harishverma.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
