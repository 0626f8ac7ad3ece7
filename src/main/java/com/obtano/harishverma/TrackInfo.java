/*
 * Mutable holder for three tag strings; each field stays null until a caller sets it.
 */
package com.obtano.harishverma;

/**
 * A file's artist, album and year tags, as the helper form of the track-info lookup
 * (Audio3140xxTrackInfoListener) receives them.
 */
final class TrackInfo
{
    String artist;
    String album;
    String year;
}
