/*
 * Drives the playlist screen of Audio314038 on AppHost, choosing context-menu entries on the
 * asset, remote-file and live-stream rows through TrackInfoTest.choose. It checks what
 * SetRingtoneService leaves behind: the copied file in shared storage, the media store insert, the
 * system sound setting and its local broadcasts. Each test gets a fresh temporary folder as
 * mounted shared storage and a fresh AppHost. The receiver registered in setUp records each
 * broadcast by the last part of its action, so an assertion on broadcasts checks exactly which
 * were sent and in what order.
 */
package com.obtano.harishverma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtano.harishverma.standin.StandInHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Ringtone, notification and alarm sounds, and sharing, from Audio314038's context menu through
 * SetRingtoneService; then the refusals and the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Adapter positions of the playlist rows, in the order of the app's track arrays.
     */
    private static final int ASSET = 0, REMOTE = 1, STREAM = 2;
    /**
     * The remote track's URI on StandInHost, which is also its key in the audio cache map.
     */
    private static final String SONG = "http://localhost:8765/files/song.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes of the received broadcasts in arrival order, filled by the receiver
     * registered in setUp.
     */
    private final List<String> broadcasts = new ArrayList<>();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;

    /**
     * The app targets API 28 and so writes shared storage the legacy way (a file path and a media
     * store entry); Robolectric's fake media store models scoped storage only, so it stays out.
     */
    @BeforeClass
    public static void legacyMediaStore()
    {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void defaultMediaStore()
    {
        // Cleared after the class, so other test classes in the same run get Robolectric's default
        // media store again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() throws Exception
    {
        // Shared storage as on a device: the public folders lie inside it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Path storage = tmp.newFolder("sdcard").toPath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);

        // Both service actions go through one filter, so success and failure land in the same list
        // in the order they came.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent matches only if the filter lists every category the intent carries, so this
        // keeps intents with CATEGORY_DEFAULT from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so an action ending in ".RINGTONE_SET" is
                // recorded as "RINGTONE_SET".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // A new host for each test, stopped in tearDown.
        host = AppHost.start();
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    private void choose(int row, int entry)
    {
        // The choice runs on the main thread; settle then lets the background copy and its
        // broadcast finish before anything is asserted.
        TrackInfoTest.choose(host.activity(), row, entry);
        host.settle();
    }

    private static File shared(String folder, String name)
    {
        // Resolves inside the public folders set up in setUp, for example Notifications/track1.wav
        // under the temporary sdcard folder.
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    @Test
    public void setAsNotificationSoundCopiesRegistersAndSetsTheAsset() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(ASSET, R.string.audio_context_menu_notification_sound);

        // The copy keeps the asset's file name.
        File copy = shared(Environment.DIRECTORY_NOTIFICATIONS, "track1.wav");
        // Byte for byte the asset shipped with the app.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio314038/track1.wav").toPath()),
            Files.readAllBytes(copy.toPath()));
        // The first insert is the one for the copy; in the legacy form the media store entry
        // points at the file path through DATA.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        // The title comes from the playlist, not from the file name.
        assertEquals("Welcome Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
        // Flagged as a notification sound only, not as a ringtone.
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The system setting holds the content URI of the new media store entry, not the file
        // path.
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND)
            .startsWith("content://media/"));
        // Exactly one success broadcast and no error.
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void withoutGrantsTheSettingsScreenAndPermissionRequestComeFirstThenTheRemoteFileIsSet() throws Exception
    {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With the WRITE_SETTINGS app op refused, the app can't change system sounds and must
        // first send the user to the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // No settle here: the app first shows its explanation dialog, whose positive button is
        // pressed next.
        TrackInfoTest.choose(host.activity(), REMOTE, R.string.audio_context_menu_ringtone);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's work, so the settings screen gets started.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity activity = shadowOf(host.activity());
        // The settings screen was started for a result, which is what brings the flow back to the
        // app.
        Intent settings = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Granted on the settings screen: back in the app, storage permission is asked for.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result alone carries the flow on: with settings now allowed, the app asks for
        // storage permission next.
        activity.receiveResult(settings, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        // Nothing has been set or broadcast while a grant is still missing.
        assertEquals("[]", broadcasts.toString());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the user's grant as the system would; settle then lets the service download and
        // copy the file.
        host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();

        // The copy matches the file StandInHost serves, so it was fetched from the host.
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/files/song.wav").toPath()),
            Files.readAllBytes(shared(Environment.DIRECTORY_RINGTONES, "song.wav").toPath()));
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void aDownloadedTrackIsCopiedFromTheCacheWithoutTheNetwork() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloaded = tmp.newFile("song.wav");
        // Four bytes unlike the host's song.wav, so the result shows which source was used.
        Files.write(downloaded.toPath(), new byte[] { 'R', 'I', 'F', 'F' });
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Marks the remote track as cached at the temporary file's path.
        cache.setCached(SONG, true);
        cache.setPath(SONG, downloaded.getAbsolutePath());
        // With the host down, the cached file is the only place the bytes can come from.
        StandInHost.stop();

        try
        {
            choose(REMOTE, R.string.audio_context_menu_alarm_sound);
        }
        finally
        {
            // Unmarks the track even if choose fails, so the cache entry does not outlast this
            // test.
            cache.setCached(SONG, false);
        }

        assertArrayEquals(new byte[] { 'R', 'I', 'F', 'F' },
            Files.readAllBytes(shared(Environment.DIRECTORY_ALARMS, "song.wav").toPath()));
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void aTrackThatCannotBeReadBroadcastsErrorAndLeavesNoFile()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the host down and nothing cached, the track can't be read.
        StandInHost.stop();
        choose(REMOTE, R.string.audio_context_menu_alarm_sound);

        // No partial copy is left behind, and only the error broadcast is sent.
        assertFalse(shared(Environment.DIRECTORY_ALARMS, "song.wav").exists());
        assertEquals("[ERROR]", broadcasts.toString());
    }

    @Test
    public void refusals()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(STREAM, R.string.audio_context_menu_alarm_sound);
        // A live stream has no file to copy, so it is refused with a toast.
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // Unmounted storage is refused before anything is copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(ASSET, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal reached the service, so nothing was broadcast.
        assertEquals("[]", broadcasts.toString());

        // On a device without a phone there is no ringtone to set, so the menu must not offer one.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = TrackInfoTest.longPress(host.activity(), ASSET);
        for (int i = 0; i < menu.size(); i++)
        {
            assertNotEquals(app.getString(R.string.audio_context_menu_ringtone), menu.getItem(i).getTitle().toString());
        }
        // With the ringtone entry gone, four entries remain.
        assertEquals(4, menu.size());
    }

    @Test
    public void shareSendsTheTrackDescription()
    {
        // Sharing needs no storage grant, so none is given.
        choose(REMOTE, R.string.audio_context_menu_share);

        Intent sent = shadowOf(app).getNextStartedActivity();
        // The send intent is started as it is, not wrapped in a chooser.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The text is "Listening to", then the playlist title and the track URI, separated by
        // spaces.
        assertEquals("Listening to Remote Song " + SONG, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
