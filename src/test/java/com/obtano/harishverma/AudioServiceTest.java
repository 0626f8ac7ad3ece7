/*
 * Drives a bare AudioService through onStartCommand intents under Robolectric, where
 * ShadowMediaPlayer reports every source as a 10-second track unless a test installs its own
 * provider. setUp builds a three-item playlist and registers a receiver that records each local
 * broadcast the service sends as an "ACTION value" string. send and play deliver an action, then
 * run the main looper so queued callbacks finish before any assertion. playFor clears the recorded
 * events and advances the looper's clock, so each check sees only what happened in that span.
 */
package com.obtano.harishverma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The rules AudioService plays by, on a service of its own: the states it reports, how it moves
 * through the playlist when tracks end, retries of a failing track, a play request waiting for
 * its playlist; and the time format the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Length every shadow player reports; playToEnd advances exactly this much so the current
     * track reaches completion.
     */
    private static final int TRACK_MILLISECS = 10000;
    /**
     * Every action, broadcast and extra name below is built on this prefix, so it must match the
     * names the service uses.
     */
    private static final String PREFIX = "com.example.audioplayer.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver; playFor and some tests clear it so assertions can
     * compare whole lists.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Set before the service is created so every data source it opens gets a 10000 ms duration
        // and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 0));
        // Only onCreate runs here; the tests call onStartCommand themselves.
        service = Robolectric.buildService(AudioService.class).create().get();

        Playlist.Builder builder = new Playlist.Builder(context);
        builder.storageKey = "Test/list";
        for (int i = 0; i < 3; i++)
        {
            // The URIs come from uri(i), which lets the failing-track test pick out track 0 by its
            // data source.
            builder.items.add(new AudioItem(uri(i), "Track " + i, "", AudioItem.Type.FILE));
        }
        playlist = builder.build();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR", "TRACK_CHANGED"})
        {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if all its categories are in the filter, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                // Strips the prefix, keeping only the broadcast's name.
                String action = intent.getAction().substring((PREFIX + "broadcast.").length());
                // Takes the first extra present, e.g. a state of Playing is recorded as
                // "STATE_CHANGED Playing"; a broadcast with none of the three, like TRACK_CHANGED,
                // is recorded as its bare name.
                String value = intent.getStringExtra(PREFIX + "extra.STATE");
                if (value == null) value = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                if (value == null) value = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                events.add(value == null ? action : action + " " + value);
            }
        }, filter);
    }

    private static String uri(int i)
    {
        return "http://localhost:8765/files/track" + i + ".wav";
    }

    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(PREFIX + "audio.action." + action);
        // A negative index leaves the extra out, so the service chooses the track itself; play(-1)
        // relies on this.
        if (trackIndex >= 0) intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Runs what is already queued on the main looper without advancing the clock, so
        // preparation and the broadcasts it triggers finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex)
    {
        service.setPlaylist(playlist);
        // Reset so retries counted in an earlier run do not shorten the next track's allowance.
        service.retryCount = 0;
        send("PLAY", trackIndex);
    }

    /** Lets the current track play to its end (and whatever follows start). */
    private void playToEnd()
    {
        playFor(TRACK_MILLISECS);
    }

    private void playFor(int milliseconds)
    {
        events.clear();
        // Advances the clock and runs each task that falls due in the window; 10000 ms lets a
        // completion fire and the following track's start be handled as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void reportsEachStateAsThePlayerMoves()
    {
        // A fresh play announces the track change first, then Preparing, the title, and finally
        // Playing.
        play(1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 1",
            "STATE_CHANGED Playing"), events);
        assertTrue(service.isPrepared());
        assertEquals(TRACK_MILLISECS, service.getDuration());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, playlist.playerState);

        // After 3000 ms of playing, the pause must freeze the position at 3000, and 2000 further
        // ms must leave it unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        events.clear();
        send("PAUSE", -1);
        int pausedAt = service.getPosition();
        assertEquals(3000, pausedAt);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(pausedAt, service.getPosition());

        // Play on the paused track resumes it; it does not start it again.
        send("PLAY", 1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), events);
        assertEquals(pausedAt, service.getPosition());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void playWithNoCurrentTrackStartsTheFirst()
    {
        // No index extra and no current track: the service falls back to index 0.
        play(-1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays()
    {
        // OFF: the last track ends and playback stops on it.
        play(2);
        playToEnd();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS: the list starts over.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(events.contains("NOW_PLAYING_TEXT_CHANGED Track 0"));
        assertTrue(service.isPlaying());

        // ONE_TRACK: the track plays again; Next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        playToEnd();
        assertTrue(events.contains("NOW_PLAYING_TEXT_CHANGED Track 1"));
        assertEquals(1, playlist.getCurrentIndex());
        send("NEXT", -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops()
    {
        // With shuffle on and the cursor on 1, the shuffled order is fixed before play starts.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        play(1);

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        for (int i = 0; i < 2; i++)
        {
            playToEnd();
            assertTrue(service.isPlaying());
            played.add(playlist.getCurrentIndex());
        }
        // Three distinct indices after two completions means no track was repeated within the
        // shuffled pass.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);

        // The third completion finds nothing left in the pass and stops.
        playToEnd();
        assertTrue(service.isStopped());
    }

    @Test
    public void aFailingTrackIsRetriedThenReported()
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 0);
        // Only track 0's source fails, 1000 ms after it starts; every other URI gets a normal
        // track.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(uri(0)))
            ? failing : new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 0));

        play(0);
        // Each error is followed by a retry that brings the track back to Playing and raises
        // retryCount by one, up to MAX_RETRIES.
        for (int i = 1; i <= AudioService.MAX_RETRIES; i++)
        {
            playFor(1000);
            assertEquals("STATE_CHANGED Playing", events.get(events.size() - 1));
            assertEquals(i, service.retryCount);
        }

        // One error past the limit gives up, stopping playback and then reporting the track.
        playFor(1000);
        // Stopped goes first, so the screen's Stopped handling does not clear the message.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Track 0"), events);
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilItIsLoaded()
    {
        Intent load = Audio314038_PlaylistManager.createLoadIntent(context, "Audio314038_playlist.json");
        // The index says 0, but the title names Track 2; the service has no playlist yet, so the
        // PendingIntent it carries is what gets the list loaded.
        Intent playIntent = new Intent(service.getPlayAction())
            .putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
            .putExtra(PREFIX + "extra.TRACK_INDEX", 0)
            .putExtra(PREFIX + "extra.TITLE", "Track 2")
            .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
        service.onStartCommand(playIntent, 0, 1);

        // Instead of playing, the service started the load intent wrapped in the PendingIntent.
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // The managers hand the playlist over from their worker thread.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        manager.start();
        joinAndIdle(manager);
        // The track is found by its title, as the list has moved since the request was made.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A rebuilt playlist drops a waiting request.
        send("STOP", -1);
        // With no playlist set, the same request waits again; onPlaylistExpanded arriving first
        // must discard it, so the later load plays nothing.
        service.setPlaylist(null);
        service.onStartCommand(playIntent, 0, 2);
        AudioService.onPlaylistExpanded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
    }

    private static void joinAndIdle(Thread thread)
    {
        try
        {
            // Waits at most 5 s and goes on even if the thread is still running; the assertions
            // that follow catch that case.
            thread.join(5000);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursOnceReached()
    {
        // Partial seconds are dropped: 999 ms shows as 0:00, 65000 ms as 1:05, 3599000 ms as
        // 59:59, and 3723000 ms as 1 h 2 min 3 s, with the hour field added.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
