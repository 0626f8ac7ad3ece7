/*
 * Runs the whole screen through AppHost, which starts the Audio314038 activity and the
 * AudioService behind it, then checks what the screen and the service report after taps, menu
 * items and elapsed time. start records each STATE_CHANGED state name into states. The click, menu
 * and playFor helpers each end with host.settle, so the work they queue finishes before anything
 * is asserted. controls and text read the rendered screen, while nowPlaying asks the service.
 * tearDown stops the host, and tests that restart the app stop and start it themselves.
 */
package com.obtano.harishverma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The playback features of the screen, run through Audio314038 and AudioService as the app connects
 * them on its host. The playlist rows: 0 Welcome Tone (asset), 1 Remote Song, 2 Live Radio,
 * 3 Episode One, 4 Episode Two.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private AppHost host;
    private Audio314038 activity;
    private AudioService service;
    /**
     * A field, so it keeps accumulating across a stop and restart within one test.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        start();
    }

    private void start() throws IOException
    {
        start(null);
    }

    private void start(Intent launch) throws IOException
    {
        // A null launch intent gives an ordinary start; a non-null one carries extras such as
        // AutoPlayTrack.
        host = AppHost.start(launch);
        activity = host.activity();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A fresh receiver is registered on each start, against that start's activity.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                states.add(intent.getStringExtra("com.example.audioplayer.extra.STATE"));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    private void tapRow(int position)
    {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Scrolling alone does not bind rows; measuring and laying out at the current size makes
        // the holder for the position exist, because findViewHolderForAdapterPosition returns null
        // for a row that has not been laid out.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click only queues work with the service; settle lets it take effect.
        host.settle();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id)
    {
        // Fires the options item through the shadow activity, as a menu selection would.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private void playFor(int milliseconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        // After advancing the clock, settle delivers what the elapsed time triggered, such as
        // completions and time updates.
        host.settle();
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /** The visible controls and the title line, as the screen shows them. */
    private String controls()
    {
        String screen = host.screen();
        // Everything from "Controls:" to the end, which includes the Now playing line; this throws
        // if the marker is missing.
        return screen.substring(screen.indexOf("Controls:")).trim();
    }

    private String nowPlaying()
    {
        // Reads the service's playlist, not the list on screen, so it reflects what is actually
        // playing.
        return service.getPlaylist().getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysItsTrack()
    {
        tapRow(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Controls: prev pause next shuffle repeat\nNow playing: Welcome Tone", controls());
        // The total time is the track duration formatted by TimeFormat.
        assertEquals("0:03", text(R.id.time_total));

        playFor(2000);
        assertEquals("0:02", text(R.id.time_current));
        // The seek bar's progress is in milliseconds, so after 2000 ms it formats the same as the
        // time label.
        assertEquals("0:02", TimeFormat.format(((SeekBar)activity.findViewById(R.id.seekbar)).getProgress()));
    }

    @Test
    public void anAutoPlayLaunchPlaysItsTrackAndARotationDoesNotPlayItAgain() throws IOException
    {
        host.stop();
        // Launched with AutoPlayTrack 1, the screen starts Remote Song without a tap.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Remote Song", nowPlaying());
        assertTrue(service.isPlaying());

        menu(R.id.stop);
        // Recreation delivers the same launch intent again; the service staying stopped shows the
        // auto-play ran only once.
        host.controller().recreate();
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void playPauseAndStopDriveTheControls()
    {
        // With no track chosen yet, Play starts the first one.
        click(R.id.play);
        assertEquals("Controls: prev pause next shuffle repeat\nNow playing: Welcome Tone", controls());

        playFor(1000);
        click(R.id.pause);
        assertEquals("Controls: prev play next shuffle repeat\nNow playing: Welcome Tone", controls());
        View time = activity.findViewById(R.id.time_current);
        playFor(500);
        // While paused, the current time blinks every 500 ms: hidden at first, shown at 1000 ms,
        // hidden again at 1500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        playFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        playFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Play resumes where the track was paused.
        click(R.id.play);
        // Resuming makes the time visible again whatever the blink phase was.
        assertEquals(View.VISIBLE, time.getVisibility());
        // Paused after 1000 ms of play, so resuming continues from 0:01 rather than 0:00.
        assertEquals("0:01", TimeFormat.format(service.getPosition()));
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

        menu(R.id.stop);
        // Stop clears the title, leaving "Now playing:" with nothing after it.
        assertEquals("Controls: prev play next shuffle repeat\nNow playing:", controls());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(service.isStopped());
    }

    @Test
    public void previousAndNextFollowTheRepeatMode()
    {
        // Row 3 plus Next gives row 4, the last; a second Next with repeat off has nowhere to go
        // and stops.
        tapRow(3);
        click(R.id.next);
        assertEquals("Episode Two", nowPlaying());
        assertTrue(service.isPlaying());

        // Repeat off: Next after the last track stops.
        click(R.id.next);
        assertTrue(service.isStopped());

        // Repeat all: it wraps round, both ways.
        menu(R.id.repeat_mode_all);
        // Repeat all wraps round: Next from the stopped last row gives row 0, and Prev from row 0
        // gives row 4.
        click(R.id.next);
        assertEquals("Welcome Tone", nowPlaying());
        click(R.id.prev);
        assertEquals("Episode Two", nowPlaying());

        // Repeat one: a track that ends plays again.
        menu(R.id.repeat_mode_single);
        states.clear();
        // Playing one full track length under repeat one re-prepares the same track, so only
        // Preparing and Playing appear.
        playFor(AppHost.MEDIA_DURATION_MS);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Episode Two", nowPlaying());

        // While the service plays another playlist, the buttons move only this list's cursor.
        Playlist shown = service.getPlaylist();
        Playlist.Builder other = new Playlist.Builder(activity);
        other.storageKey = "Other/list";
        // The service now plays an empty list under another key, while the screen still holds
        // shown.
        service.setPlaylist(other.build());
        click(R.id.prev);
        // Prev moved shown's cursor from 4 to 3 without taking over playback.
        assertEquals(3, shown.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekingWithTheBarMovesPlayback()
    {
        tapRow(1);
        SeekBar bar = (SeekBar)activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 2000 ms would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals("0:02", TimeFormat.format(service.getPosition()));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:02", TimeFormat.format(bar.getProgress()));
    }

    @Test
    public void shuffleAndRepeatModesShowAndPersist() throws IOException
    {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The shuffle toast came first; tapping the repeat indicator moves to repeat one, which
        // gets its own toast and icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        // The menu changes the mode without a toast.
        int toasts = ShadowToast.shownToastCount();
        // The shown-toast count stays the same, proving the menu path shows no toast.
        menu(R.id.repeat_mode_all);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());

        // A fresh host reads the saved modes back.
        host.stop();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    private int repeatIcon()
    {
        // Identifies the icon by the resource id its drawable was built from.
        return shadowOf(((ImageView)activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shareNamesThePlayingTrackAndGoToCurrentTrackSaysSo()
    {
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text joins a fixed phrase, the track title and its URI.
        assertEquals("Listening to Remote Song http://localhost:8765/files/song.wav",
            sent.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        // The toast the test expects while Remote Song is playing.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaybackErrorShowsOnTheTitleLine()
    {
        // Preparing this one source throws, so the tap fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/files/song.wav"),
            new IOException("connection refused"));
        tapRow(1);
        // The error replaces the title on the Now playing line, and the controls fall back to
        // play.
        assertEquals("Controls: prev play next shuffle repeat\nNow playing: Unable to play Remote Song", controls());
        assertTrue(service.isStopped());
    }
}
