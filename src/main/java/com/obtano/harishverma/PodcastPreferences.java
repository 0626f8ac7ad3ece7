/*
 * A single static getter over the default shared preferences, where the mode is stored as the
 * PlaybackMode constant's name.
 */
package com.obtano.harishverma;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences
{
    private static final String PREF_PLAYBACK_MODE = "podcast_playback_mode";

    private PodcastPreferences()
    {
    }

    /** The stored playback mode, or STREAM when none was stored. */
    public static PlaybackMode getPlaybackMode(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PREF_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // valueOf needs an exact constant name, so a stored string that names no constant makes it
        // throw IllegalArgumentException.
        return PlaybackMode.valueOf(name);
    }
}
