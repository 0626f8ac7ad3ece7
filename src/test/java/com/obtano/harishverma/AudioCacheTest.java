/*
 * Each host-based test calls start, which boots AppHost, takes the bound AudioCacheService and
 * records every cache broadcast in events as the action's last word, its key and any status, so
 * assertions compare plain strings. Tests then drive the service by intents or direct calls and
 * call settle to run downloads and saves. The host is stopped after each test unless the test
 * already stopped it and set it to null. The last three tests use AudioCacheMap alone, without the
 * host.
 */
package com.obtano.harishverma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The download and cache features run through Audio314038 and AudioCacheService as the app connects them,
 * on the host launcher with the stand-in host; then the map's rules and the cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Common prefix of the app's intent actions and extra names.
     */
    static final String X = "com.obtano.harishverma.";
    static final String FILES = "http://localhost:8765/files/";
    static final String SONG = FILES + "song.wav";
    static final String EPISODE1 = FILES + "episode1.wav";
    static final String EPISODE2 = FILES + "episode2.wav";
    static final String STREAM = "http://localhost:8765/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver that start registers; local broadcasts arrive when
     * the main looper runs.
     */
    private final List<String> events = new ArrayList<String>();
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void forgetLoadedCaches() {
        // The registry is static and outlives the app of an earlier test.
        for (String name : new String[] {"audio_cache.dat", "Audio314038_cache.dat", "other.dat"})
            AudioCacheService.registerCacheMap(name, null);
    }

    @After
    public void stopHost() {
        // A test that stops the host itself sets it to null, so it is not stopped twice.
        if (host != null)
            host.stop();
    }

    @Test
    public void downloadIntentFetchesTheTrackShowsProgressAndSavesTheMap() throws Exception {
        start();
        // Index 0 holds the last progress shown and index 1 its maximum, both read from the
        // notification on every progress broadcast.
        final int[] progress = new int[2];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
                progress[0] = n.extras.getInt(Notification.EXTRA_PROGRESS);
                progress[1] = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, filter(X + "FileDownloader.broadcast.PROGRESS"));

        // Only records the intent; settle delivers it and waits for the download to end.
        app.startService(cacheIntent("DOWNLOAD").putExtra(X + "extra.FROM_URI", SONG));
        host.settle();

        // Three status changes, the completion, then the save of the map file, in broadcast order.
        assertEquals(Arrays.asList("STATUS_CHANGE " + SONG + " QUEUED", "STATUS_CHANGE " + SONG + " DOWNLOADING",
            "STATUS_CHANGE " + SONG + " DOWNLOADED", "DOWNLOADED " + SONG, "SAVED audio_cache.dat"), events);
        // 16044 is the track's size as served; the same number as progress and maximum means the
        // last notification showed the download complete.
        assertEquals(16044, new File(cache.getPath(SONG)).length());
        assertTrue(cache.isCached(SONG));
        assertEquals(16044, progress[0]);
        assertEquals(16044, progress[1]);
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(SONG));
    }

    @Test
    public void autoplayIntentIsSentOnceTheDownloadIsDone() throws Exception {
        start();
        // The pending broadcast is the one counted below; it must go out exactly once.
        cache.queueDownload(EPISODE1, false, true, PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0));
        host.settle();

        int sent = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            sent += "autoplay".equals(i.getAction()) ? 1 : 0;
        assertEquals(1, sent);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(EPISODE1).state);
    }

    @Test
    public void cancelStopsARunningDownloadAndKeepsNoFile() throws Exception {
        start();
        // The live stream never ends, so the download runs until cancelled. The host's settle
        // waits for downloads to end, so this one is delivered by hand.
        cache.downloadItem(STREAM);
        // Takes the recorded download intent before any settle can deliver it and builds the
        // downloader by hand with start id 1.
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(download, 0, 1);
        String path = cache.getPath(STREAM);
        // Idles the main looper between checks so status broadcasts are handled, until the map
        // says downloading and the partial file holds data.
        idleUntil(() -> cache.getItem(STREAM).state == CacheItem.Status.DOWNLOADING && new File(path + ".part").length() > 0);

        cache.cancelDownload(STREAM);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel intent goes to the same downloader instance with id 2 while the first
        // download still runs.
        downloader.get().onStartCommand(cancel, 0, 2);
        idleUntil(() -> cache.getItem(STREAM).state == CacheItem.Status.CANCELLED);
        // Destroyed by hand, since the host never learned of this instance.
        downloader.destroy();

        assertFalse(cache.isCached(STREAM));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteIntentRemovesTheFileAndAFailedDeleteIsReported() throws Exception {
        start();
        cache.downloadItem(SONG);
        cache.downloadItem(EPISODE1);
        host.settle();
        File song = new File(cache.getPath(SONG));
        // A folder that is not empty can't be deleted.
        File episode = new File(cache.getPath(EPISODE1));
        // Replaces the downloaded episode file with a folder that has a child, so deleting that
        // path fails.
        assertTrue(episode.delete() && new File(episode, "inside").mkdirs());
        // Clears the download broadcasts so the checks below see only the delete events.
        events.clear();

        // One delete arrives as an intent, the other as a direct call; both run in the same
        // settle.
        app.startService(cacheIntent("DELETE").putExtra(X + "extra.FROM_URI", SONG));
        cache.deleteItem(EPISODE1);
        host.settle();

        assertFalse(song.exists());
        // A delete sends the item back to READY and clears its cached flag; the failed delete
        // leaves the episode cached.
        assertEquals(CacheItem.Status.READY, cache.getItem(SONG).state);
        assertFalse(cache.isCached(SONG));
        assertTrue(events.contains("DELETED " + SONG));
        assertTrue(events.contains("ERROR " + EPISODE1));
        assertTrue(cache.isCached(EPISODE1));
    }

    @Test
    public void cachedItemIsNotFetchedAgainAndRefusedRepliesAreErrors() throws Exception {
        start();
        cache.downloadItem(SONG);
        host.settle();
        events.clear();

        // A second request for a cached track starts no service, as the null peek shows.
        cache.downloadItem(SONG);
        assertNull(shadowOf(app).peekNextStartedService());
        // One address answers with an HTML page and one with a 404; both must end in ERROR without
        // leaving a file.
        cache.downloadItem(FILES + "page.html");
        cache.downloadItem(FILES + "missing.wav");
        host.settle();

        assertTrue(events.contains("ALREADY_IN_CACHE " + SONG));
        assertEquals(CacheItem.Status.READY, cache.getItem(SONG).state);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(FILES + "page.html").state);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(FILES + "missing.wav").state);
        // Searches the whole list's text, since each reason is part of one recorded event.
        assertTrue(events.toString().contains("unacceptable content type text/html"));
        assertTrue(events.toString().contains("HTTP 404"));
        assertFalse(new File(cache.getPath(FILES + "page.html")).exists());
        // The refused downloads end the foreground run and the changes are saved.
        assertEquals("SAVED audio_cache.dat", events.get(events.size() - 1));
    }

    @Test
    public void openingTheScreenLoadsTheCacheMergesTheOldOneOnceAndTheEndSavesIt() throws Exception {
        // Both files exist before start: the current map with a stopped song and the old-named
        // file with an errored episode.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setStatus(SONG, CacheItem.Status.STOPPED);
        saved.write(app, "audio_cache.dat");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(EPISODE2, CacheItem.Status.ERROR);
        old.write(app, "Audio314038_cache.dat");

        start();
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(SONG).state);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(EPISODE2).state);
        // Start merged the old file into the cache and deleted it.
        assertFalse(app.getFileStreamPath("Audio314038_cache.dat").exists());

        // The old file is written again with another status to see whether a second merge applies
        // it.
        old.setStatus(EPISODE2, CacheItem.Status.PAUSED);
        old.write(app, "Audio314038_cache.dat");
        cache.mergeAndDelete("Audio314038_cache.dat");
        host.settle();
        // After the first merge, a second one neither changes the map nor deletes the file.
        assertEquals(CacheItem.Status.ERROR, cache.getItem(EPISODE2).state);
        assertTrue(app.getFileStreamPath("Audio314038_cache.dat").exists());

        cache.setItemStatus(SONG, CacheItem.Status.PAUSED);
        // The saves run only after the host stops; the file is polled for up to 10 s until it
        // shows the new status.
        stopAndRunSaves();
        waitUntil(() -> AudioCacheMap.read(app, "audio_cache.dat").getStatus(SONG) == CacheItem.Status.PAUSED);
    }

    @Test
    public void aChangeMadeWhileTheMapIsBeingSavedIsSavedWhenTheServiceEnds() throws Exception {
        start();
        cache.setItemStatus(SONG, CacheItem.Status.PAUSED);
        // The save is started directly with start id 1, and the saver it asks for is built from
        // the recorded intent and run by hand.
        cache.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 1);
        Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitUntil(() -> app.getFileStreamPath("audio_cache.dat").exists()
            && AudioCacheMap.read(app, "audio_cache.dat").getStatus(SONG) == CacheItem.Status.PAUSED);
        // A 2 ms pause puts the next change after the completed save in wall-clock time.
        Thread.sleep(2);
        cache.setItemStatus(EPISODE2, CacheItem.Status.STOPPED);
        host.settle();
        // The last event is still a save, and the EPISODE2 change must reach the file once the
        // host stops and the requested saves run.
        assertEquals("SAVED audio_cache.dat", events.get(events.size() - 1));

        stopAndRunSaves();
        waitUntil(() -> AudioCacheMap.read(app, "audio_cache.dat").getStatus(EPISODE2) == CacheItem.Status.STOPPED);
    }

    /** Stops the host, then runs the saves that the ending service asked for. */
    private void stopAndRunSaves() {
        host.stop();
        host = null;
        // Drains every recorded start; only saver intents are run, each on a new saver instance
        // with start id 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, i).create().startCommand(0, 1);
        }
    }

    @Test
    public void saveAndLoadIntentsAndADownloadForAnotherCacheFile() throws Exception {
        start();
        cache.setItemStatus(SONG, CacheItem.Status.PAUSED);
        // SAVE_CACHE by intent writes the in-memory status to the file.
        app.startService(cacheIntent("SAVE_CACHE"));
        host.settle();
        AudioCacheMap file = AudioCacheMap.read(app, "audio_cache.dat");
        assertEquals(CacheItem.Status.PAUSED, file.getStatus(SONG));

        // The file is changed behind the service, then LOAD_CACHE reads it in, keeping the earlier
        // PAUSED song.
        file.setStatus(EPISODE2, CacheItem.Status.STOPPED);
        file.write(app, "audio_cache.dat");
        app.startService(cacheIntent("LOAD_CACHE"));
        host.settle();
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(EPISODE2).state);
        assertEquals(CacheItem.Status.PAUSED, cache.getItem(SONG).state);

        // Queued for audio_cache.dat, done after the switch to other.dat: recorded in its own file.
        cache.downloadItem(EPISODE1);
        // The switch comes before settle, so the queued download finishes while other.dat is
        // selected.
        cache.selectCache("other.dat");
        host.settle();
        assertFalse(cache.isAvailable(EPISODE1));
        assertTrue(events.contains("DOWNLOADED " + EPISODE1));
        AudioCacheMap first = AudioCacheMap.read(app, "audio_cache.dat");
        assertTrue(first.isCached(EPISODE1));
        assertEquals(8044, new File(first.getPath(EPISODE1)).length());
    }

    @Test
    public void syncTaskFollowsWifiFilesAndPlayingAndRedrawsTheList() throws Exception {
        start();
        cache.downloadItem(SONG);
        host.settle();
        // Three stale entries for the sync that runs when the screen comes back.
        cache.setItemFlag(SONG, false);
        cache.setItemStatus(STREAM, CacheItem.Status.STREAMING);
        cache.setItemStatus(EPISODE1, CacheItem.Status.QUEUED);
        final int[] redraws = new int[1];
        // Counts full redraws of the playlist adapter during the reopen.
        host.activity().playlistView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });

        reopen();
        assertTrue(cache.isCached(SONG));
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(STREAM).state);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(EPISODE1).state);
        assertTrue(redraws[0] > 0);

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        reopen();
        assertFalse(cache.isCached(SONG));
    }

    @Test
    public void mergeKeepsDownloadsAndDeletesTheFileItReplaces() throws Exception {
        File mine = new File(app.getFilesDir(), "mine.wav");
        assertTrue(mine.createNewFile());
        // Entry a points at a real file, so replacing its path in the merge must delete that file
        // and report it.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", mine.getPath());
        map.setCached("a", true);
        map.setCached("b", true);
        map.setStatus("c", CacheItem.Status.ERROR);
        final List<String> deleted = new ArrayList<String>();
        map.deleteListener = (key, path, ok) -> deleted.add(key + " " + path + " " + ok);

        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("a", "theirs.wav");
        other.setCached("a", true);
        other.setStatus("b", CacheItem.Status.QUEUED);
        other.setStatus("c", CacheItem.Status.DOWNLOADED);
        other.setStatus("d", CacheItem.Status.READY);
        // Only a's path is replaced, so exactly one deletion is reported, with the old path and
        // true for success.
        map.merge(other);

        assertEquals(Arrays.asList("a " + mine.getPath() + " true"), deleted);
        assertFalse(mine.exists());
        assertEquals("theirs.wav", map.getPath("a"));
        assertTrue(map.isCached("b"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("b"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("c"));
        assertEquals(CacheItem.Status.READY, map.getStatus("d"));
    }

    @Test
    public void onlyARealStatusChangeIsTold() {
        AudioCacheMap map = new AudioCacheMap(null);
        final List<String> told = new ArrayList<String>();
        map.statusListener = (key, status) -> told.add(key + " " + status);

        // The repeated QUEUED and the flag and path changes are not status changes, so only two
        // notices are expected.
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setCached("a", true);
        map.setPath("a", "a.wav");
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        // Progress on an unknown key does not create it, yet getItem still returns an item, in
        // state NONE.
        map.setProgress("b", 5);

        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADED"), told);
        assertFalse(map.hasItem("b"));
        assertEquals(CacheItem.Status.NONE, map.getItem("b").state);
    }

    @Test
    public void cacheFileRoundTripAndUnreadableFiles() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(SONG, CacheItem.Status.DOWNLOADED);
        map.setCached(SONG, true);
        map.setPath(SONG, "/music/song.wav");
        map.setProgress(SONG, 1234);
        // Written to app-private storage and read back by name.
        map.write(app, "round.dat");

        CacheItem item = AudioCacheMap.read(app, "round.dat").getItem(SONG);
        assertEquals(SONG, item.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        // The cached flag set above comes back in the wifiOnly field.
        assertTrue(item.wifiOnly);
        assertEquals("/music/song.wav", item.path);
        assertEquals(1234, item.progress);

        try {
            // A missing file is reported as FileNotFoundException.
            AudioCacheMap.read(app, "absent.dat");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // This content must fail as an IOException other than FileNotFoundException; the catch
            // order checks which.
            out.write("{\"x\": {\"status\": \"LOST\"}}".getBytes("UTF-8"));
        }
        try {
            AudioCacheMap.read(app, "bad.dat");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }
    }

    private void start() throws IOException {
        host = AppHost.start();
        cache = host.service(AudioCacheService.class);
        // Starts from the filter helper so the DEFAULT category is present, then lists every cache
        // broadcast to record.
        IntentFilter f = filter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"})
            f.addAction(X + "AudioCache.broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String key = intent.getStringExtra(X + "extra.FROM_URI");
                // Broadcasts name their track under one of three extras; the first one present is
                // used, otherwise null.
                key = key != null ? key : intent.getStringExtra(X + "extra.FILE");
                key = key != null ? key : intent.getStringExtra(X + "extra.FILENAME");
                String status = intent.getStringExtra(X + "extra.STATUS");
                // Example: an action ending in .DOWNLOADED for SONG with no status is recorded as
                // DOWNLOADED followed by the song address.
                events.add(action.substring(action.lastIndexOf('.') + 1) + " " + key + (status != null ? " " + status : ""));
            }
        }, f);
    }

    /** Leaves and comes back to the screen: the cache service is bound again and the sync runs. */
    private void reopen() {
        // settle then runs what the return callbacks start.
        host.controller().pause().stop();
        host.controller().restart().resume();
        host.settle();
    }

    private Intent cacheIntent(String action) {
        // Explicit intent for the cache service with the given action suffix.
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String action : actions)
            f.addAction(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Idles the main looper before each check so posted broadcasts and callbacks run between
        // polls.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return done.call();
        });
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms and fails with "timed out" after 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
