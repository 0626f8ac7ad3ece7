/*
 * Checks the two playlist managers, Audio314038_PlaylistManager and Audio314059_PlaylistManager,
 * both inside a running app and as bare Robolectric services. record subscribes to a manager's
 * five broadcasts under its prefixes and returns the live list it fills. App tests start through
 * AppHost and wait with host.settle. Bare-service tests call onStartCommand directly and wait with
 * awaitWorker, which queues behind the service's worker looper. The cancel test binds
 * StandInHost's port with a ServerSocket that never answers, so an expansion stays blocked until
 * it is cancelled.
 */
package com.obtano.harishverma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.obtano.harishverma.standin.StandInHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist features as the app runs them on AppHost with the stand-in host: the expanded
 * playlist saved and loaded back, Refresh, the managers' error and cancel paths, the second
 * manager under its own names, and the rows' tap and long press.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAppTest {

    /**
     * The two managers use different action and extra prefixes, and for 038 the extra prefix is
     * not the action prefix followed by "extra.".
     */
    private static final String PREFIX_038 = "com.obtano.harishverma.Audio314038.PlaylistManager.";
    private static final String EXTRA_038 = "com.obtano.harishverma.PlaylistManager.extra.";
    private static final String PREFIX_059 = "com.example.audioplayer.Audio314059.PlaylistManager.";
    private static final String EXTRA_059 = "com.example.audioplayer.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    /** Starts the app; the host is stopped after the test even when it fails. */
    private void startApp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopApp() {
        // Null when a test has already stopped the host itself.
        if (host != null) host.stop();
    }

    /** Records each of the manager's broadcasts as its name, with the status if it has one. */
    private List<String> record(String prefix, String extraPrefix) {
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An ERROR broadcast with STATUS ERROR_EXPANDING is recorded as "ERROR
                // ERROR_EXPANDING"; a broadcast with no status is recorded as its bare name.
                String status = intent.getStringExtra(extraPrefix + "STATUS");
                String name = intent.getAction().substring((prefix + "broadcast.").length());
                events.add(status == null ? name : name + " " + status);
            }
        }, filter);
        return events;
    }

    private Intent expandIntent(String action, String extraPrefix, String filename) {
        // Both managers expand from the same 038 resource arrays; SAVE_AFTER_EXPANDING makes a
        // successful expansion end with a save, hence the PLAYLIST_SAVED events.
        return new Intent(action)
                .putExtra(extraPrefix + "FILES_RES_ID", R.array.Audio314038_track_files)
                .putExtra(extraPrefix + "TITLES_RES_ID", R.array.Audio314038_track_titles)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.Audio314038_track_descriptions)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.Audio314038_track_types)
                .putExtra(extraPrefix + "FILENAME", filename)
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A list with no items under the given key, set as a manager's current list before an
     * expansion.
     */
    private Playlist emptyPlaylist(String storageKey) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.storageKey = storageKey;
        return builder.build();
    }

    private static String rows(String screen) {
        // From the first row up to the controls, so only the rows are compared.
        return screen.substring(screen.indexOf("Row 1:"), screen.indexOf("Controls:"));
    }

    @Test
    public void theExpandedPlaylistIsSavedAndLoadedBackFreshOnTheNextStart() throws Exception {
        startApp();
        // On a first start the app expands the playlist and saves it.
        assertEquals(PlaylistStatus.SAVED, Audio314038_PlaylistManager.readStatus(host.activity()));
        Playlist expanded = Audio314038_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("http://localhost:8765/files/episode2.wav", expanded.getItem(4).uri);
        String rows = rows(host.screen());
        host.stop();
        // Cleared so that if the second start fails, stopApp does not stop this already stopped
        // host.
        host = null;

        // Registered before the restart so the load and the save that follows it are both
        // recorded.
        List<String> events = record(PREFIX_038, EXTRA_038);
        startApp();
        Playlist loaded = Audio314038_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        // Loaded from the file as a new object, yet equal item by item and rendered into the same
        // rows.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.equalsPlaylist(expanded));
        assertEquals(rows, rows(host.screen()));
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrErrorExpanding() throws Exception {
        startApp();
        Audio314038 activity = host.activity();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        String rows = rows(host.screen());
        List<String> events = record(PREFIX_038, EXTRA_038);

        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded until the manager finishes.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);

        // The feed's host is gone: the expansion fails, the rows stay.
        events.clear();
        // StandInHost is stopped, so the next expansion fails; the rows from the last good
        // expansion must remain.
        StandInHost.stop();
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), events);
        assertEquals(rows, rows(host.screen()));
    }

    /** Waits until the IntentService's worker has handled what it holds, then delivers the broadcasts. */
    private static void awaitWorker(Service service) throws InterruptedException {
        // Reads IntentService's private worker looper by reflection; because the looper handles
        // messages in order, the posted countdown runs only after every earlier intent.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        CountDownLatch done = new CountDownLatch(1);
        new Handler(worker).post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Broadcasts sent from the worker wait on the main looper until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes connections until one asks for the request line's start; others are dropped. */
    private static Socket acceptRequest(ServerSocket server, String requestStart) throws Exception {
        // Connections whose first line does not match are closed and the loop waits again; accept
        // throws after the 10 s timeout set on the server.
        while (true) {
            Socket socket = server.accept();
            socket.setSoTimeout(10000);
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line != null && line.startsWith(requestStart)) return socket;
            socket.close();
        }
    }

    @Test
    public void managerReportsAnEmptyFileNameAndCancelsARunningExpansion() throws Exception {
        List<String> events = record(PREFIX_038, EXTRA_038);
        ServiceController<Audio314038_PlaylistManager> controller = Robolectric.buildService(Audio314038_PlaylistManager.class).create();
        Audio314038_PlaylistManager manager = controller.get();
        // An empty file name fails the load and is reported as ERROR_LOADING.
        manager.onStartCommand(new Intent(PREFIX_038 + "action.LOAD").putExtra(EXTRA_038 + "FILENAME", ""), 0, 1);
        awaitWorker(manager);
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), events);

        // The feed's host takes the request and never answers, so the expansion runs until cancelled.
        events.clear();
        // Backlog 1, loopback only, on StandInHost's port, so the feed request reaches this
        // socket.
        try (ServerSocket silent = new ServerSocket(StandInHost.port(), 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            Audio314038_PlaylistManager.setCurrentPlaylist(emptyPlaylist("Audio314038/playlist"));
            manager.onStartCommand(expandIntent(PREFIX_038 + "action.EXPAND", EXTRA_038, "Audio314038_playlist.json"), 0, 2);
            // The connection stays open and unanswered while the cancel is sent and the worker
            // drains, so the expansion is still in progress when cancelled.
            try (Socket fetch = acceptRequest(silent, "GET /files/feed.xml ")) {
                manager.onStartCommand(new Intent(PREFIX_038 + "action.CANCEL"), 0, 3);
                awaitWorker(manager);
            }
        }
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
        // The cancelled outcome is also stored as a status the manager can read back later.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio314038_PlaylistManager.readStatus(app));
        // Destroys the service, since this test built it without AppHost.
        controller.destroy();
    }

    @Test
    public void theOtherManagerExpandsSavesLoadsAndCancelsUnderItsOwnNames() throws Exception {
        startApp();
        List<String> events = record(PREFIX_059, EXTRA_059);
        Audio314059_PlaylistManager.setCurrentPlaylist(emptyPlaylist("Audio314059/playlist"));
        // setClass routes the intent to the second manager; its action names alone would not.
        app.startService(expandIntent(PREFIX_059 + "action.EXPAND", EXTRA_059, "Audio314059_playlist.json")
                .setClass(app, Audio314059_PlaylistManager.class));
        host.settle();
        Playlist expanded = Audio314059_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());

        app.startService(Audio314059_PlaylistManager.createLoadIntent(app, "Audio314059_playlist.json"));
        host.settle();
        // A load replaces the current list with a new object equal to the expanded one.
        assertNotSame(expanded, Audio314059_PlaylistManager.getCurrentPlaylist());
        assertTrue(Audio314059_PlaylistManager.getCurrentPlaylist().equalsPlaylist(expanded));

        // The cancel arrives before an expansion with an empty file name, and the recorded outcome
        // is CANCELLED_EXPANDING, with no separate error for the file name.
        app.startService(new Intent(PREFIX_059 + "action.CANCEL").setClass(app, Audio314059_PlaylistManager.class));
        app.startService(expandIntent(PREFIX_059 + "action.EXPAND", EXTRA_059, "")
                .setClass(app, Audio314059_PlaylistManager.class));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR CANCELLED_EXPANDING"), events);
    }

    @Test
    public void aRowTapPlaysItsTrackAndALongPressOpensItsMenu() throws Exception {
        startApp();
        RecyclerView list = (RecyclerView) host.activity().findViewById(R.id.recycler);
        // Child 1 is the Remote Song row.
        list.getChildAt(1).performClick();
        host.settle();
        assertEquals("Remote Song", host.service(AudioService.class).getCurrentItem().title);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binds rows 0 and 1 into fresh holders; only the playing row, 1, has a bold title.
        for (int row = 0; row < 2; row++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, row);
            Typeface typeface = ((TextView) holder.itemView.findViewById(R.id.audio_row_title)).getTypeface();
            assertEquals(row == 1, typeface != null && typeface.getStyle() == Typeface.BOLD);
        }

        // A long press on row 2 opens a dialog titled with the track, whose first entry is Track
        // info with item id 2.
        assertTrue(list.getChildAt(2).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Live Radio", shadowOf(menu).getTitle().toString());
        MenuItem trackInfo = (MenuItem) menu.getListView().getAdapter().getItem(0);
        assertEquals("Track info", trackInfo.getTitle().toString());
        assertEquals(2, trackInfo.getItemId());
    }
}
