/*
 * Splits a millisecond count into whole hours, minutes and seconds and prints them with US digits;
 * leftover milliseconds are dropped, never rounded.
 */
package com.obtano.harishverma;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as minutes and seconds ("3:07"), with hours in front once
 * the time reaches an hour ("1:02:03").
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    public static String format(int milliseconds)
    {
        // Example: 3723999 ms gives 3723 s, so 1 hour, 2 minutes, 3 seconds and "1:02:03".
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
