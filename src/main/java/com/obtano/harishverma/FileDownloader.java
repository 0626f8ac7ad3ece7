/*
 * Runs downloads one at a time on the IntentService worker thread. onStartCommand runs on the main
 * thread before each request is queued, and records which uris are waiting or running, so that a
 * cancel takes effect at once. The two static concurrent sets are the only state shared between
 * the threads: active is filled when a request is queued, cancelled marks uris to stop, and both
 * are cleared when the request ends. Every outcome goes out as a local broadcast built by
 * broadcastIntent.
 */
package com.obtano.harishverma;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER and
 * refusing a reply whose type is among UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each carries
 * FROM_URI and TO_PATH and echoes AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The body is
 * written beside TO_PATH and moved there only when complete. The CANCEL action stops the queued or
 * running download of FROM_URI.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.obtano.harishverma.FileDownloader.action.CANCEL";
    private static final String PREFIX = "com.obtano.harishverma.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Uris queued or downloading, and those of them asked to stop. */
    private static final Set<String> active = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel acts at once, not behind the download it stops.
        String uri = intent.getStringExtra(PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a uri that is neither queued nor running is dropped, so it cannot stop
            // a later request for the same uri.
            if (active.contains(uri))
                cancelled.add(uri);
        } else {
            active.add(uri);
        }
        // The cancel intent still passes through the queue, where onHandleIntent ignores it.
        // Calling super keeps IntentService's start-id bookkeeping, so the service stops once its
        // queue drains.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(PREFIX + "FROM_URI");
        String result;
        String error = null;
        // The body is streamed to TO_PATH plus ".part", so a reader of TO_PATH never sees half a
        // file.
        File part = new File(intent.getStringExtra(PREFIX + "TO_PATH") + ".part");
        try {
            // The uri was cancelled while still waiting in the queue, so no connection is made and
            // no DOWNLOADING broadcast is sent.
            if (cancelled.contains(uri)) {
                result = "CANCELLED";
            } else {
                broadcast(intent, "DOWNLOADING");
                result = download(intent, uri, part);
            }
        } catch (IOException e) {
            result = "ERROR";
            // Some exceptions carry no message; toString() then supplies at least the exception's
            // class name.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // After a successful rename the .part file no longer exists, so this delete only
            // clears what a cancel or failure left behind. Removing the uri from both sets lets a
            // later request for it run, and be cancelled, anew.
            part.delete();
            cancelled.remove(uri);
            active.remove(uri);
        }
        Intent i = broadcastIntent(intent, result);
        if (error != null)
            i.putExtra(PREFIX + "ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private String download(Intent intent, String uri, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 200–299 is an error; for example 404 / 100 gives 4.
            // getResponseCode is also the call that sends the request.
            if (code / 100 != 2)
                throw new IOException(uri + ": HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Parameters are cut off and the case folded before the lookup: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". A reply with no type is checked as "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (intent.getStringArrayListExtra(PREFIX + "UNACCEPTABLE_MIME_TYPES").contains(type))
                throw new IOException(uri + ": unacceptable content type " + type);

            // This is -1 when the server sends no length. Then bytes never equals total, so only
            // the time interval triggers progress reports.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked after every read, so a cancel stops the transfer within one buffer.
                    // The finally blocks close the streams and the connection, and onHandleIntent
                    // deletes the part file.
                    if (cancelled.contains(uri))
                        return "CANCELLED";
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports. After that there
                    // is at most one report every 250 ms, plus one when the last byte of a known
                    // length arrives.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS || bytes == total) {
                        lastReport = now;
                        Intent progress = broadcastIntent(intent, "PROGRESS");
                        progress.putExtra(PREFIX + "PROGRESS_BYTES", bytes);
                        progress.putExtra(PREFIX + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            File target = new File(intent.getStringExtra(PREFIX + "TO_PATH"));
            // The rename is the commit step. If it fails, the request ends as ERROR and the part
            // file is deleted in onHandleIntent.
            if (!part.renameTo(target))
                throw new IOException("cannot write " + target);
            return "DOWNLOADED";
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
    }

    private static Intent broadcastIntent(Intent request, String name) {
        // The action is the outcome word on a fixed prefix; for example "DOWNLOADED" gives
        // ...FileDownloader.broadcast.DOWNLOADED. The request's extras are copied so a receiver
        // can match the reply to its request and act on autoplay.
        Intent i = new Intent("com.obtano.harishverma.FileDownloader.broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PREFIX + "FROM_URI", request.getStringExtra(PREFIX + "FROM_URI"));
        i.putExtra(PREFIX + "TO_PATH", request.getStringExtra(PREFIX + "TO_PATH"));
        i.putExtra(PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "AUDIO_CACHE_FILENAME"));
        i.putExtra(PREFIX + "AUTOPLAY", request.getBooleanExtra(PREFIX + "AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra.
        i.putExtra(PREFIX + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(PREFIX + "AUTOPLAY_INTENT"));
        return i;
    }
}
