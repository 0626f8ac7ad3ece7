/*
 * Runs as a background task. doInBackground opens the first uri in a MediaMetadataRetriever and
 * hands it to readTags. onPostExecute then passes the tags, or null after a failure, to deliver
 * with the listener given at construction.
 */
package com.obtano.harishverma;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its uri (a remote file, read over HTTP by the retriever).
 */
class RemoteInfoTask extends TrackInfoTask<String, String[]>
{
    private final TrackInfoTask.Listener listener;

    RemoteInfoTask(TrackInfoTask.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris)
    {
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only uris[0] is read; the overload with a header map is the one for network uris,
            // here sending no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // The retriever throws IllegalArgumentException/RuntimeException for data it can't read.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        deliver(listener, tags);
    }
}
