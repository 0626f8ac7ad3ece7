/*
 * Saves a registered cache map from IntentService's worker thread while the service stays in the
 * foreground, so the write can finish with the app in the background.
 */
package com.obtano.harishverma;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * folder and answers SAVED, CANCELLED (no map registered under the name) or ERROR, with FILENAME.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared with AudioCacheUpdater, which posts under NOTIFICATION_ID + 1 so the two services
     * keep separate notifications.
     */
    static final int NOTIFICATION_ID = 0xCA5E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification the cache file services run in the foreground with. */
    static Notification notification(Context context) {
        // Built on the audio_cache channel with a sync icon, no timestamp and the service
        // category, so it stays unobtrusive while a file is written.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance; the foreground state ends when IntentService stops
        // itself after its last queued request.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // write snapshots the map under its lock, so changes made while the file is being
                // written go into the next save.
                map.write(this, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.obtano.harishverma.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
