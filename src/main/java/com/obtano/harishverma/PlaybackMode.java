/*
 * STREAM is the only playback mode this enum offers.
 */
package com.obtano.harishverma;

/**
 * How podcast episodes are played. This app streams them from their uri; a download happens
 * only when one is asked for.
 */
public enum PlaybackMode
{
    STREAM
}
