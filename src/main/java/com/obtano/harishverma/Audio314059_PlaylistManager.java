/*
 * Runs playlist loading, expansion and saving as queued Intent jobs on one background worker
 * thread, and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and its helpers. The static currentPlaylist links the jobs: a
 * successful load or expand replaces it, and later expand and save jobs read it, so a load or
 * setCurrentPlaylist must come before them. Cancel requests are caught in onStartCommand on the
 * main thread, which sets flags that the worker thread checks between steps.
 */
package com.obtano.harishverma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager service loads, expands and saves playlists on its
 * background worker thread, so these operations are performed
 * asynchronously in (hopefully) responsive ways.
 */
public class Audio314059_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on PACKAGE_PREFIX, while extra keys use the separate
     * EXTRA_PREFIX, so receivers must use these constants rather than rebuilding the strings.
     */
    private static final String PACKAGE_PREFIX = "com.example.audioplayer.Audio314059.PlaylistManager.";
    private static final String EXTRA_PREFIX   = "com.example.audioplayer.PlaylistManager.";

    private static final String ACTION_LOAD             = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND           = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE             = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL           = PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Drops the trailing dot of PACKAGE_PREFIX, so a prefix "a.b." would give the preferences file
     * name "a.b".
     */
    private static final String PREFS_NAME                  = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length()-1);
    private static final String PREFS_KEY_STATUS            = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Both helpers are kept in fields so onStartCommand and onDestroy, on the main thread, can
     * signal the one the worker thread is using.
     */
    private volatile Playlist.PlaylistFile  fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by the load and expand jobs.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and stays readable through
     * getCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio314059_PlaylistManager() {
        super("Audio314059_PlaylistManager");
        // UNKNOWN is held in memory only; preferences keep their last value until the first
        // setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Use this method to assign the "current playlist."
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is already updated
     * when a broadcast that follows goes out and a receiver calls readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets up the local broadcast manager used to report results.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles destruction of the custom IntentService.
     * Cancels any file operation or expansion still in progress.
     */
    @Override
    public void onDestroy() {

        // A loader that is saving is not cancelled while status is SAVING, so destroying the
        // service does not interrupt a save in progress.
        if ((status != PlaylistStatus.SAVING) &&
            (fileLoader != null) &&
            (fileLoader.isLoading() || fileLoader.isSaving())) {
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED; // Signal to cancel loading
        }
        if ((expander != null) &&
            (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles Intents sent to the custom IntentService. The Intents are
     * handled one at a time on the service's background worker thread.
     * @param intent The Intent being handled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;

        if (intent != null) {
            String jobName = intent.getAction();
            if (ACTION_LOAD.equals(jobName)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is missing; createLoadIntent always
                // passes 0, which accepts any age.
                long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
                Playlist loadedPlaylist = null;
                if ((filename != null) && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast instead of
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) ||
                                     ((expander   != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (loadedPlaylist == null) {
                        // The status extra carries whatever loadPlaylist left, for example STALE
                        // for a file that is too old or NOT_FOUND for a missing one.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Save the current Playlist for future reference...
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(jobName)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist thePlaylist = null;
                // Expansion works on the playlist from an earlier load or setCurrentPlaylist; with
                // none set, the job fails with ERROR_EXPANDING and neither a filename nor a
                // playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // An id left at its default 0 is not a valid resource, and getStringArray
                    // would throw Resources.NotFoundException, so callers must pass all four
                    // arrays.
                    int filenamesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
                    int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
                    int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the extra is true, and savePlaylist
                    // then rejects it with ERROR_SAVING; an empty filename turns saving off.
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Now, expand the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new expander replaces the field before expanding, so a
                                // cancel arriving during expand() reaches this instance; metadata
                                // is copied from the source playlist because the constructor takes
                                // only its id and title.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] filenames      = resources.getStringArray(filenamesResId);
                                    String[] titles         = resources.getStringArray(titlesResId);
                                    String[] descriptions   = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes     = resources.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.copyright = playlist.copyright;
                                    expander.category = playlist.category;
                                    expander.artwork = playlist.artwork;
                                    // The four resource arrays are passed together and the
                                    // expander turns them into the tracks of the built playlist.
                                    thePlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // User cancelled expansion task.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (thePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before receivers get the
                        // broadcast.
                        AudioService.onPlaylistExpanded(thePlaylist);
                        if (thePlaylist != null) {
                            // Send an Intent to our broadcast receiver.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the current Playlist for future reference...
                            currentPlaylist = thePlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread after the expanded broadcast
                            // and sends its own PLAYLIST_SAVED or ERROR broadcast.
                            savePlaylist(thePlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(jobName)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(jobName)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and is young enough;
     * in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The current time is taken before loading, and the file's age is that time minus
                // its stored timestamp. With maxAge 86400000 and a file saved 90000000 ms earlier,
                // the age exceeds maxAge, so the result is STALE and null.
                long fileDateTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long fileAge = fileDateTime - fileLoader.timestamp;
                    // A maxAge of zero or less accepts any age; otherwise a negative age, a
                    // timestamp later than now, also counts as stale.
                    if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        loadedPlaylist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Null playlist, null or empty filename and IOException all fall through to the single
     * ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist thePlaylist, String filename) {
        Intent broadcastIntent;

        if ((thePlaylist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces fileLoader, so a later cancel signals this save.
            fileLoader = new Playlist.PlaylistFile(thePlaylist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast an Intent saying that saving has succeeded.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts up the PlaylistManager, allowing it to handle an Intent.
     * This method is added so we can handle the cancel action that
     * cancels the service before it finishes.
     * @param intent  The Intent being handled.
     * @param flags Additional information about the start request.
     * @param startId  A unique integer representing this specific request to start.
     * @return Returns a value indicating what we should do if the system kills
     *         our service after onStartCommand() returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each Intent arrives, so a cancel takes effect
        // during the running job instead of waiting in the worker queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null)
                fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED; // Signal to cancel loading
            if (expander != null)
                expander.cancel();
            // stopSelf then ends the service, and onDestroy signals the loader and expander again.
            stopSelf();
        }
        // Note that onStartCommand() returns START_NOT_STICKY by default.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the current Playlist, as last loaded or expanded by a
     * PlaylistManager.
     * @return The current Playlist.
    */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates a LOAD command that can be dispatched via an Intent.
     * @param context The environment the service is being run in.
     * @param filename The file containing the playlist to be loaded.
     * @return On return, an Intent that can be dispatched to trigger playlist loading.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio314059_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Load no matter the age.
        return intent;
    }

    /**
     * These helpers read the persisted status, so any component with a ContextWrapper can query it
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant, so
            // renaming a PlaylistStatus constant affects values already saved.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
