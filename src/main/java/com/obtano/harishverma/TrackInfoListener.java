/*
 * Single-method callback taking a TrackInfo, so a lambda can implement it.
 */
package com.obtano.harishverma;

/**
 * Receives a file's tags in the helper form of the track-info lookup; null when none were read.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
