/*
 * Runs MediaMetadataRetriever over one asset descriptor in the background, then passes the tags,
 * or null when reading failed, to deliver along with the listener.
 */
package com.obtano.harishverma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track packaged in the app's assets.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final TrackInfoTask.Listener listener;

    AssetInfoTask(TrackInfoTask.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read and closed.
        AssetFileDescriptor file = files[0];

        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length pick the track out of the packaged file, which can hold other data
            // around it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // The retriever throws IllegalArgumentException/RuntimeException for data it can't read.
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                // Closed whether reading succeeded or threw.
                file.close();
            }
            catch (java.io.IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        deliver(listener, tags);
    }
}
