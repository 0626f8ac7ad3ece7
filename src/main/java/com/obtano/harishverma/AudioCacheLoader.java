/*
 * Works on IntentService's worker thread, one request at a time, so the caller never waits on
 * disk; the outcome comes back only as a local broadcast.
 */
package com.obtano.harishverma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files folder into a new map, registers it
 * with AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.obtano.harishverma.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.obtano.harishverma.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // Nothing is registered when reading fails, and a corrupt or incomplete file surfaces
            // from read as IOException, giving ERROR.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be told apart as FILE_NOT_FOUND.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome is the last segment of the action, e.g.
        // ...AudioCacheLoader.broadcast.LOADED, so receivers register one action per outcome.
        Intent broadcast = new Intent("com.obtano.harishverma.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
