package com.obtano.harishverma;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts on its host and lists the playlist of the track arrays, the feed expanded into
 * its episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void startsWithThePlaylistAndTheFeedExpanded() throws Exception
    {
        AppHost host = AppHost.start();
        String screen = host.screen();
        host.stop();

        assertEquals("Title: Audio\n"
            + "Row 1: Welcome Tone | A short tone shipped with the app\n"
            + "Row 2: Remote Song | An audio file on the web\n"
            + "Row 3: Live Radio | A live SHOUTCAST stream\n"
            + "Row 4: Episode One | The first episode: a one-second tone\n"
            + "Row 5: Episode Two | The second episode: a higher tone\n"
            + "Controls: prev play next shuffle repeat\n",
            screen.substring(0, screen.indexOf("Now playing:")));
    }
}
