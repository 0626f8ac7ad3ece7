/*
 * Opens Track info from the context menu of each playlist row on AppHost and reads back the
 * dialog's visible text, joined with " | ". The rows are an asset tagged through Robolectric's
 * metadata retriever, a remote file, and the live stream whose status page StandInHost serves.
 * Further tests cover a lookup that survives a rotation, a failed status fetch that is remembered,
 * cancelling the progress dialog, and StreamInfoTask.parse on its own. longPress and choose are
 * static so that RingtoneTest drives the context menu the same way. Every test starts a fresh
 * AppHost and stops it afterwards.
 */
package com.obtano.harishverma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtano.harishverma.standin.StandInHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info: the Track info dialog of Audio314038 for each kind of track, then the SHOUTCAST
 * status page rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Adapter positions of the asset, remote-file and live-stream rows.
     */
    private static final int ASSET = 0, REMOTE = 1, STREAM = 2;

    private AppHost host;

    @Before
    public void setUp() throws Exception
    {
        host = AppHost.start();
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    /** Long-presses a playlist row: the context menu it opens. */
    static ContextMenuBuilder longPress(Audio314038 activity, int row)
    {
        // Builds the menu straight from the row's view instead of through a real long press. The
        // row must already be laid out, as findViewHolderForAdapterPosition gives null for a
        // position without a bound view.
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Long-presses a playlist row and chooses the context menu entry with the given title. */
    static void choose(Audio314038 activity, int row, int entry)
    {
        ContextMenuBuilder menu = longPress(activity, row);

        for (int i = 0; i < menu.size(); i++)
        {
            // Matches the shown title against the string resource's text; the first match is
            // handed to the activity as a real selection would be.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(entry)))
            {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }

        // Failing here names the entry the menu lacked, instead of failing later on a null.
        throw new AssertionError("No context menu entry " + activity.getString(entry));
    }

    /** Chooses Track info on a row: the progress dialog shows; then runs the lookup. */
    private String trackInfo(int row)
    {
        choose(host.activity(), row, R.string.audio_context_menu_track_info);
        // The progress dialog shows at once; the lookup itself only runs in the settle that
        // follows.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        return shownInfo();
    }

    /** The info dialog's visible texts, or null when it is not showing. */
    private static String shownInfo()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Also null while the latest dialog is the progress dialog, which has no scrollview, or
        // once the info dialog has been dismissed.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.scrollview) == null)
        {
            return null;
        }

        List<String> texts = new ArrayList<>();
        collect(dialog.findViewById(R.id.scrollview), texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts)
    {
        // Walks depth first and skips anything not visible together with its whole subtree, so
        // hidden sections add no text and the order follows the layout.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView)
        {
            texts.add(((TextView)view).getText().toString());
        }
        else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                collect(((ViewGroup)view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The tag title comes first, then the Artist and Year sections with their labels, then
     * Description; there is no Album section, as no album tag is set.
     */
    private static final String ASSET_INFO =
        "Tone Tag | Artist | Tag Artist | Year | 2001 | Description | A short tone shipped with the app";

    /** Gives the asset track the tags of ASSET_INFO. */
    private static void tagAsset()
    {
        // Every file-descriptor data source maps to the key "asset", so the tags below are what
        // the retriever reports when the app opens the asset by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Tag");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    @Test
    public void assetShowsItsTagsAndOnlyTheSectionsWithValues()
    {
        tagAsset();
        assertEquals(ASSET_INFO, trackInfo(ASSET));
    }

    @Test
    public void anAssetLookupRotatedBeforeItEndsRunsAgainWhileThePlaylistReloads()
    {
        tagAsset();
        // The lookup is started but not run before the activity is recreated.
        choose(host.activity(), ASSET, R.string.audio_context_menu_track_info);
        host.controller().recreate();
        // Robolectric keeps no managed dialogs, so the progress dialog is restored here as the
        // framework does it, before the playlist is loaded back.
        Audio314038 activity = host.activity();
        activity.onPrepareDialog(3, activity.onCreateDialog(3));
        // Settling runs the restarted lookup along with the playlist reload.
        host.settle();

        assertEquals(ASSET_INFO, shownInfo());
    }

    @Test
    public void remoteFileWithoutTitleTagShowsThePlaylistTitle()
    {
        // Tags for the remote file are keyed by its URL; it gets an album but no title.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/files/song.wav",
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web Album");

        // Without a title tag, the playlist title "Remote Song" heads the dialog.
        assertEquals("Remote Song | Album | Web Album | Description | An audio file on the web", trackInfo(REMOTE));
    }

    @Test
    public void liveStreamShowsItsSongAndStatus()
    {
        // The status block is built with the platform line separator, so the expected text is
        // built the same way.
        String nl = System.getProperty("line.separator");
        // Zero listeners, because the info lookup only reads the status page and opens no stream;
        // 32 is StandInHost's maximum, and 64 kbps is its 8000 bytes a second times 8 over 1000.
        assertEquals("Live Radio" + nl + nl + "Stand-in Radio - Test Tone | Stream status | Stream is online" + nl
            + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl + "Maximum listeners: 32" + nl
            + "Bitrate: 64 kbps | Description | A live SHOUTCAST stream", trackInfo(STREAM));
    }

    @Test
    public void unreadableStatusPageShowsTitleAndDescriptionAndIsNotFetchedAgain() throws Exception
    {
        StandInHost.stop();
        // With the status page unreachable, only the title and description show.
        assertEquals("Live Radio | Description | A live SHOUTCAST stream", trackInfo(STREAM));

        // With the page back, the next request still starts no lookup and shows no status.
        StandInHost.start();
        choose(host.activity(), STREAM, R.string.audio_context_menu_track_info);
        // No task is started: the failed status is remembered, and the host coming back changes
        // nothing.
        assertNull(host.activity().infoTask);
        host.settle();
        // The status text stays empty, yet the dialog is marked as showing.
        assertEquals("", host.activity().trackShoutcast);
        assertTrue(host.activity().showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception
    {
        // The lookup waits behind other background work until the dialog has been cancelled.
        CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask's serial executor runs one task at a time, so this task holds the lookup in
        // the queue until busy is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try
            {
                busy.await();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag, so the executor thread stays marked as interrupted.
                Thread.currentThread().interrupt();
            }
        });
        choose(host.activity(), STREAM, R.string.audio_context_menu_track_info);
        // Cancelled while the lookup still waits; idling the looper runs the cancel handling
        // before the lookup is let go.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        // Once released, the lookup must show nothing when it finishes.
        host.settle();

        assertNull(shownInfo());
        assertFalse(host.activity().showingTrackInfo);
    }

    @Test
    public void infoDialogKeepsItsTextAcrossARotation()
    {
        String shown = trackInfo(REMOTE);
        host.controller().recreate();
        // Settle lets any reload after the recreation finish before the text is compared.
        host.settle();

        assertEquals(shown, shownInfo());
    }

    @Test
    public void statusPageFieldsAreReadInOrderAndTheTitleKeepsItsCommas()
    {
        // The body splits on commas into current listeners, status, peak, maximum, unique
        // listeners and bitrate. Everything after the sixth comma is the title, with its commas
        // kept and &amp; decoded to &.
        StreamMetadata m = StreamInfoTask.parse("<html><head></head><body>3,1,5,32,2,64,Artist, Song &amp; Co</body></html>");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(5, m.peakListeners);
        assertEquals(32, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(64, m.bitrate);
        assertEquals("Artist, Song & Co", m.getSongTitle());
    }

    @Test
    public void malformedPagesGiveEmpty()
    {
        // Three fields are too few, and "x" is not a number; both give the one shared empty
        // instance, which assertSame checks by reference.
        assertSame(StreamMetadata.empty(), StreamInfoTask.parse("<html><body>3,1,5</body></html>"));
        assertSame(StreamMetadata.empty(), StreamInfoTask.parse("<html><body>x,1,5,32,2,64,Song</body></html>"));
    }
}
