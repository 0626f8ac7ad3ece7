/*
 * Exercises Playlist as built from the app's four parallel track resource arrays. It covers
 * stepping with next and previous under each repeat and shuffle mode, lookups by item, URI and
 * index, identity and cache keys, and the main-thread check. It also covers PlaylistFile load
 * failures and PlaylistExpander failure and cancellation. Every test builds its own playlist
 * through appTracks, so index, modes and shuffle order never carry over between tests. Only the
 * feed expansion opens connections, and only to loopback ports that refuse or never answer.
 */
package com.obtano.harishverma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** The playlist rules the screen and the managers rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application, used both to read the track arrays and as the private file store
     * that loadTellsAMissingFileFromABadOne writes into.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's four tracks: asset, remote file, live stream, feed. */
    private Playlist appTracks() {
        Playlist.Builder builder = new Playlist.Builder(context);
        // The storage key prefixes every cache key: with it, track 1 gets "Audio314038/test/"
        // followed by its URI, as lookupsIdentityAndCacheKey checks.
        builder.storageKey = "Audio314038/test";
        // The four arrays are read in parallel, so entry i of files, titles, descriptions and
        // types together describe track i; the indices these tests expect, such as the feed at 3,
        // rest on that order.
        return builder.loadTracks(context, R.array.Audio314038_track_files, R.array.Audio314038_track_titles,
                R.array.Audio314038_track_descriptions, R.array.Audio314038_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = appTracks();
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        // On a fresh playlist next returns 0, the first track; under OFF, previous from there
        // gives -1 and, as the next check shows, leaves the index at 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        // At the last of the four tracks an automatic advance under OFF ends the list: it gives
        // -1, and the index stays 3.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on an automatic advance: the same 3 comes back, while previous
        // steps to 2 and a manual next goes on to 3.
        assertEquals(3, playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.previous());
        assertEquals(3, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 3 gives 0, and previous from 0 gives 3.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.previous());
        assertTrue(playlist.isCurrentIndex(3));
        assertEquals("http://localhost:8765/files/feed.xml", playlist.getCurrentItem().uri);
    }

    @Test
    public void shufflePlaysEachOtherTrackOnceAfterTheCurrentOne() {
        Playlist playlist = appTracks();
        // Shuffling starts from track 2, which must not come up again among the next three picks.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(2);
        for (int i = 0; i < 3; i++) {
            // Set.add returns false on a repeat, so three fresh indices prove that each of tracks
            // 0, 1 and 3 comes exactly once.
            assertTrue(played.add(playlist.next(Playlist.AdvanceReason.MANUAL)));
        }
        // With repeat still OFF, the shuffled order is used up after those three, so the fourth
        // next gives -1.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(1);
        // Back in SEQUENTIAL the shuffled order is not used, and next from 1 is plainly 2.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void lookupsIdentityAndCacheKey() throws Exception {
        Playlist playlist = appTracks();
        // Built from the same resources, this second playlist holds equal tracks in a different
        // Playlist object.
        Playlist copy = appTracks();
        AudioItem song = playlist.getItem(1);
        // An item taken from the other playlist is found at the same index, while the empty item
        // matches no track and gives -1.
        assertEquals(1, copy.indexOf(song));
        assertEquals(-1, copy.indexOf(AudioItem.empty()));
        assertEquals(3, copy.indexOfUri("http://localhost:8765/files/feed.xml"));
        // Same id and equal contents, yet not the same instance: these three checks tell the cases
        // apart.
        assertTrue(playlist.hasSameId(copy));
        assertTrue(playlist.equalsPlaylist(copy));
        assertFalse(playlist.isSameInstance(copy));
        assertEquals("Audio314038/test/http://localhost:8765/files/song.wav", playlist.getCacheKey(1));
        assertEquals("Audio314038", playlist.audioFolder);
        // Index 4 is one past the last track and gives null rather than throwing.
        assertNull(playlist.getItem(4));
        // True for the app's arrays, whose fourth track is the feed.
        assertTrue(Playlist.isExpandable(context, R.array.Audio314038_track_types, R.array.Audio314038_track_files));

        // Playlists are changed on the main thread only.
        AtomicReference<Throwable> offMain = new AtomicReference<>();
        // The check runs on a second thread, where an exception would not fail the test, so it is
        // caught into offMain and asserted after join. The same call on the test thread, which
        // Robolectric treats as the main thread, must pass.
        Thread worker = new Thread(() -> {
            try {
                Playlist.checkState();
            } catch (Throwable t) {
                offMain.set(t);
            }
        });
        worker.start();
        worker.join();
        Playlist.checkState();
        assertTrue(offMain.get() instanceof IllegalStateException);
    }

    @Test
    public void loadTellsAMissingFileFromABadOne() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            // A file that isn't there must raise FileNotFoundException and mark the file as
            // failed.
            file.load(context, "absent.json");
            fail("loaded a missing file");
        } catch (FileNotFoundException expected) {
            assertTrue(file.hasFailed());
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Cut-off JSON: the file exists but can't be parsed.
            out.write("{\"id\": ".getBytes("UTF-8"));
        }
        try {
            file.load(context, "bad.json");
            fail("loaded a bad file");
        } catch (FileNotFoundException wrong) {
            fail("a bad file is not a missing one");
        } catch (IOException expected) {
            assertTrue(file.hasFailed());
        }
    }

    @Test
    public void expansionFailsOnAnUnreachableFeedAndStopsWhenCancelled() throws Exception {
        String[] titles = {"Feed"};
        String[] descriptions = {""};
        String[] types = {"podcast"};
        int closedPort;
        // Binding port 0 picks a free loopback port, and closing the socket leaves nothing
        // listening there, so the fetch below is refused at once.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        Playlist.PlaylistExpander refused = new Playlist.PlaylistExpander("Audio314038/x", "X");
        // An unreachable feed makes expand hand back a builder whose build gives null, and that
        // failure does not count as a cancel.
        assertNull(refused.expand(new String[]{"http://127.0.0.1:" + closedPort + "/feed.xml"},
                titles, descriptions, types).build());
        assertFalse(refused.isCancelled());

        // A host that accepts and never answers: only cancel() ends the fetch.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket never calls accept, so the system completes the connection into its
            // backlog of one and no reply ever comes.
            Playlist.PlaylistExpander hanging = new Playlist.PlaylistExpander("Audio314038/x", "X");
            // Cancels from another thread after half a second, while expand is still blocked on
            // this one.
            Thread canceller = new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                hanging.cancel();
            });
            long start = System.currentTimeMillis();
            canceller.start();
            Playlist.Builder builder = hanging.expand(new String[]{"http://127.0.0.1:" + silent.getLocalPort() + "/feed.xml"},
                    titles, descriptions, types);
            assertTrue(System.currentTimeMillis() - start < 10000);
            assertTrue(hanging.isCancelled());
            assertFalse(hanging.isRunning());
            assertNull(builder.build());
        }
    }
}
