/*
 * Each request runs on the IntentService's worker thread, one at a time. onHandleIntent picks the
 * folder with folderFor, gets a stream from open, writes it with copy, inserts the file with
 * register, and makes the returned uri the default for the type. Exactly one local broadcast goes
 * out per request: it starts as ERROR and switches to RINGTONE_SET only after the last step
 * succeeds. A failure once the target file is named deletes that file. The track arrives as a
 * Parcelable AudioItem, the sound type as a RingtoneManager TYPE_ constant, and the optional asset
 * folder as a string.
 */
package com.obtano.harishverma;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it (from the assets,
 * the download cache or its uri) to the shared folder of that sound type, registers the copy with
 * the media store and sets it as the default. Broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "com.example.audioplayer.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.example.audioplayer.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.example.audioplayer.SetRingtoneService.ERROR";

    /** The download cache Audio314038 selects. */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Starts as the failure action, so every exit that skips the success assignment reports
        // ERROR.
        String result = ACTION_ERROR;
        File file = null;

        try
        {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type extra means the ringtone itself.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            File folder = Environment.getExternalStoragePublicDirectory(folderFor(type));
            // mkdirs returns false when the folder already exists, so its result goes unchecked; a
            // folder that truly can't be made surfaces as a FileNotFoundException when the copy
            // opens the file.
            folder.mkdirs();
            InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));

            try
            {
                // Set once the track is open, so a failure before that leaves an earlier copy.
                file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
                copy(in, file);
            }
            finally
            {
                // Closes the source even when the copy fails; for the HTTP case this is the
                // connection's stream.
                in.close();
            }

            Uri uri = register(file, item, type);
            // The type picks which default changes (ringtone, notification or alarm); without the
            // write-settings grant this throws and the request reports ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = ACTION_RINGTONE_SET;
        }
        catch (Exception e)
        {
            // IOException from the copy, SecurityException without the write-settings grant, or
            // a request without a track.
            e.printStackTrace();

            if (file != null)
            {
                file.delete();
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Any type other than notification or alarm, unknown values included, goes to the ringtones
     * folder.
     */
    private static String folderFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Opens the track: an asset under the playlist's folder, else a downloaded copy, else its uri
     * over HTTP.
     */
    private InputStream open(AudioItem item, String audioFolder) throws IOException
    {
        // Asset tracks are read from the app's assets. With no folder or an empty one, the uri is
        // the asset path itself; otherwise the path is "folder/uri", e.g. folder "songs" and uri
        // "a.mp3" give "songs/a.mp3".
        if (item.isAsset())
        {
            return getAssets().open(audioFolder != null && audioFolder.length() > 0
                ? audioFolder + "/" + item.uri : item.uri);
        }

        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILE);

        // Also falls through to the network when there is no cache map or the cached file has
        // since gone.
        if (cache != null && cache.isCached(item.uri))
        {
            File downloaded = new File(cache.getPath(item.uri));

            if (downloaded.exists())
            {
                return new FileInputStream(downloaded);
            }
        }

        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);

        // Any status but 200 is a failure; the IOException makes onHandleIntent report ERROR.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }

        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException
    {
        OutputStream out = new FileOutputStream(file);

        try
        {
            // Copies in 8 KB chunks until read returns -1. out is closed even when a read or write
            // fails, and onHandleIntent then deletes the partial file.
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Adds the copy to the media store as a sound of the given type and returns its content uri.
     */
    private Uri register(File file, AudioItem item, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // For the three known types, exactly one of these flags is true, and the copy is never
        // marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Guessed from the file name's extension; when there is no guess, the column is left
        // unset.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());

        if (mimeType != null)
        {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }

        // getContentUriForPath picks the internal or external audio table from the path. A null
        // result becomes an IOException, so the caller deletes the file and reports ERROR.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);

        if (uri == null)
        {
            throw new IOException("The media store refused " + path);
        }

        return uri;
    }
}
