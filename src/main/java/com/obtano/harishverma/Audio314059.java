package com.obtano.harishverma;

/**
 * A second audio player screen, the same as Audio314038; the Audio314059 helper classes
 * (ErrorTask, RefreshTask, TrackInfoListener, LoadListener) work on it.
 */
public class Audio314059 extends Audio314038
{
}
