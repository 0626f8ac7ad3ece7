/*
 * An immutable value holding the six numbers and the song title from the status page. Its fields
 * are package-visible for reading, and the constructor takes them in the page's order.
 */
package com.obtano.harishverma;

/**
 * A live stream's state as its SHOUTCAST status page reports it. empty() stands for "no status"
 * and is compared by identity.
 */
final class StreamMetadata
{
    /**
     * A single shared instance, so callers can compare with ==. A parsed page of all zeros and an
     * empty title is a different object and still counts as real status.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream has a source (online). */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
        int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamMetadata empty()
    {
        return EMPTY;
    }

    /** The song now playing; "" when the page names none. */
    String getSongTitle()
    {
        return songTitle;
    }
}
