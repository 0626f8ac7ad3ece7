/*
 * Shared helpers for AsyncTask-based tag lookups. readTags pulls four tags from a retriever whose
 * data source is already set and releases it on every path. deliver spreads that array over the
 * listener's four arguments, replacing a null array with four nulls.
 */
package com.obtano.harishverma;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the Track info dialog: a live stream's status page
 * (StreamInfoTask) or a file's tags (AssetInfoTask, RemoteInfoTask).
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * Receives a file's tags on the UI thread; a tag the file lacks, or every tag when the file
     * can't be read, is null.
     */
    interface Listener
    {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year from a retriever already given its data source, then
     * releases it.
     */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        try
        {
            // The order is title, artist, album, year; deliver reads indexes 0 to 3 in the same
            // order, so both must change together.
            return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        }
        finally
        {
            try
            {
                // Runs even when an extract call throws, so the retriever is always released; a
                // failing release is only printed, so the tags read are still returned.
                retriever.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the tags (null when the file could not be read) to the listener.
     */
    static void deliver(Listener listener, String[] tags)
    {
        if (tags == null)
        {
            tags = new String[4];
        }

        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
