/*
 * Runs load, expand and save requests one at a time on the worker thread. Each outcome is reported
 * as a local broadcast. Every status change goes both to a volatile field and to shared
 * preferences, and the static is* helpers read the preferences from other components. A static
 * current playlist is set by successful loads and expansions and read by expand and save. An
 * expand can chain a save. Cancel takes effect in onStartCommand on the main thread, setting flags
 * the worker checks after each stage.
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
 * An {@link IntentService} that loads, expands and saves playlists and reports the outcome
 * through local broadcasts. The current status is also kept in shared preferences.
 * 
 * <p>
 * A cancel request is handled in {@link #onStartCommand(Intent, int, int)}: it marks the service
 * as cancelled, cancels the running file and expander work and stops the service.
 * {@link #onHandleIntent(Intent)} checks these marks between its stages.
 * </p>
 */
public class Audio314038_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast depends on it being set before the first request is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it is shared by service instances and outlives a stopped service while the
     * process lives.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Once set it stays true for this instance.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio314038_PlaylistManager() {
    	
    	// Names the worker thread that runs onHandleIntent.
    	super("Audio314038_PlaylistManager");
    	
    }

    
    /** Loads a previously-saved playlist. */
    private final static String ACTION_LOAD = "com.obtano.harishverma.Audio314038.PlaylistManager.action.LOAD";
    
    /** Expands the current playlist from the given resource arrays. */
    private final static String ACTION_EXPAND = "com.obtano.harishverma.Audio314038.PlaylistManager.action.EXPAND";
    
    /** Saves the current playlist. */
    private final static String ACTION_SAVE = "com.obtano.harishverma.Audio314038.PlaylistManager.action.SAVE";
    
    /** Cancels the running playlist operation. */
    private final static String ACTION_CANCEL = "com.obtano.harishverma.Audio314038.PlaylistManager.action.CANCEL";
    
    
    /**
     * Receivers match on these action names; every broadcast also adds CATEGORY_DEFAULT.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = "com.obtano.harishverma.Audio314038.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.obtano.harishverma.Audio314038.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private final static String BROADCAST_PLAYLIST_SAVED = "com.obtano.harishverma.Audio314038.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.obtano.harishverma.Audio314038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private final static String BROADCAST_ERROR = "com.obtano.harishverma.Audio314038.PlaylistManager.broadcast.ERROR";
    
    /**
     * Resource array ids for expanding; an absent extra reads as 0.
     */
    private final static String EXTRA_FILES_RESOURCE_ID = "com.obtano.harishverma.PlaylistManager.extra.FILES_RES_ID";
    
    private final static String EXTRA_TITLES_RESOURCE_ID = "com.obtano.harishverma.PlaylistManager.extra.TITLES_RES_ID";
    
    private final static String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.obtano.harishverma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private final static String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.obtano.harishverma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Zero or less disables the staleness check; when the extra is absent, onHandleIntent uses one
     * day (86400000 ms).
     */
    private final static String EXTRA_MAX_AGE_MILLISECONDS = "com.obtano.harishverma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private final static String EXTRA_STATUS = "com.obtano.harishverma.PlaylistManager.extra.STATUS";
    
    private final static String EXTRA_FILENAME = "com.obtano.harishverma.PlaylistManager.extra.FILENAME";
    
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.obtano.harishverma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private final static String EXTRA_PLAYLIST_ID = "com.obtano.harishverma.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy touch it from
     * the main thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    
    /**
     * Replaced by each expand, and cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    

    /** Creates an intent to start this service for loading the specified file */
    static Intent createLoadIntent(Context context, String filename) {
    	
        // Explicit intent aimed at this service. Max age 0 means a saved playlist of any age is
        // accepted.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio314038_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return serviceIntent;
        
    }
    
    
    /**
     * Loads the playlist with the specified filename.
     * @param filename The playlist filename.
     * @param maxAgeMilliseconds If positive, older playlists are rejected as stale.
     * @return Playlist instance on successful load, or on error, <code>null</code>, with the status
     * recorded by {@link #setStatus(PlaylistStatus)}.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	
        Playlist result = null;
        
        // Stored in the field before loading, so a cancel arriving meanwhile can mark it.
        playlistStore = new Playlist.PlaylistFile();
        if (null != playlistStore)
        {
	        try {
	        	// The clock is read before loading, so the age is measured from the start of the
	        	// load.
	        	long timestamp = System.currentTimeMillis();
		        playlistStore.load(this, filename);
		        // A cancelled load returns null without changing the status, which the caller sets;
		        // a failed one is ERROR_LOADING.
		        if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		        if (playlistStore.isCancelled() || playlistStore.hasFailed()) return null;
		        // Example: a 86400000 ms limit and a file saved two days earlier give 172800000,
		        // which is STALE. A negative age is also stale when a limit is set.
		        long playlistAgeMilliseconds = timestamp - playlistStore.timestamp;
		        if (maxAgeMilliseconds <= 0 || (playlistAgeMilliseconds >= 0 && playlistAgeMilliseconds <= maxAgeMilliseconds))
		        {
		            // AudioService hears of the playlist here. currentPlaylist is set later by the
		            // caller.
		            result = playlistStore.createPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            AudioService.onPlaylistLoaded(result);
		        }
		        else
		        {
		        	setStatus(PlaylistStatus.STALE);
		        	return null;
		        }
	        } catch (FileNotFoundException fnfe) {
	        	// Caught before IOException because it is a subclass of it.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return result;
    }

    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // Reads the same preferences file and key that setStatus writes. A missing key yields
        // UNKNOWN.
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.obtano.harishverma.Audio314038.PlaylistManager", MODE_PRIVATE);
        if (null != settings && settings.contains("STATUS")) result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }


	/**
	 * Prefix shared by the action and broadcast names; the extra keys use a different prefix.
	 */
	public static String getPrefix() {
		return "com.obtano.harishverma.Audio314038.PlaylistManager.";
	}
	
	
    /**
     * Sets the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    	
	}


	private void savePlaylist(Playlist playlist, String filename) {
		
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING with an error
        // broadcast carrying the filename, which may be null.
        if (null == playlist || null == filename || "".equals(filename))
            {
        		setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        	} else {
	        setStatus(PlaylistStatus.SAVING);
    		playlistStore = new Playlist.PlaylistFile(playlist);
            if (null == playlistStore) return;
	            try {
		            playlistStore.save(this, filename);
		            // SAVED is recorded before the saved broadcast, so receivers reading
		            // preferences see it.
		            setStatus(PlaylistStatus.SAVED);
		            Intent intent = new Intent();
		            intent.setAction(BROADCAST_PLAYLIST_SAVED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FILENAME, filename);
		            this.broadcastManager.sendBroadcast(intent);
	            } catch (IOException e) {
	            	e.printStackTrace();
	            	setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
	            }
        	}
        	return;
	}


	/**
	 * Commits synchronously, so the new status is stored before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		this.status = newStatus;
        SharedPreferences settings = this.getSharedPreferences("com.obtano.harishverma.Audio314038.PlaylistManager", MODE_PRIVATE);
        if (null == settings) return;
        SharedPreferences.Editor editor = settings.edit(); 
        if (null == editor) return;
        editor.putString("STATUS", newStatus.name());

        // Commit the edits!
        editor.commit();
		
	}


	private void broadcastError(String filename, String playlistId) {
		
        // The broadcast carries the current status name plus whichever of filename and playlist id
        // are non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);

	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These helpers read preferences, not the field, so they work from any context without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
		
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
		
	}
	

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
		
	}


    @Override
	public void onCreate() {
		super.onCreate();
        // Obtained here so the manager exists before the first intent reaches the worker.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		
		// A running save is left alone; any other running load or save is marked cancelled.
		if (PlaylistStatus.SAVING != this.status)
		{
			if (null != playlistStore && (playlistStore.isLoading() || playlistStore.isSaving())) playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		// An expansion that is started or running is cancelled as the service goes away.
		if (null != playlistExpander && (playlistExpander.isStarted() || playlistExpander.isRunning())) this.playlistExpander.cancel();
		
		super.onDestroy();
	}


	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, a limit of one day applies; createLoadIntent always
                // sets 0.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation outranks the load result. The expander checked here may be left
                // over from an earlier expand by this instance.
                if(cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                	return;
				}
                if (null != playlist) {
                	if (null != playlist) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// currentPlaylist is set before the loaded broadcast, so receivers can
			        	// read it via getCurrentPlaylist.
			        	Audio314038_PlaylistManager.currentPlaylist = playlist;
			        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            this.broadcastManager.sendBroadcast(broadcastIntent);
                	}
	            } else {
			        // The status sent is the one loadPlaylist recorded: NOT_FOUND, STALE or
			        // ERROR_LOADING.
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            this.broadcastManager.sendBroadcast(broadcastIntent);
	            }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio314038_PlaylistManager.currentPlaylist;
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
    	        	return;
                }
                String playlistId = playlist.id;
                // Absent resource ids read as 0.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // The save flag is read unless the filename is exactly empty. A null filename
                // still reads it, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            Playlist expandedPlaylist = null;
    	        // A cancel that arrived before this point stops the expansion before any work
    	        // starts.
    	        if (cancelled)
    	        {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlist.id);
	                return;
    	        }
	            else
	            {
	            	Resources resources = this.getResources();
	            	if (null != resources)
	            	{
	    	        	// Stored in the field before expanding, so a cancel from the main thread
	    	        	// can reach it.
	    	        	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	    	        	if (null != playlistExpander)
	    				{
	    	        		String[] files = resources.getStringArray(filesResourceId);
	    	        		String[] titles = resources.getStringArray(titlesResourceId);
	    	        		String[] descriptions = resources.getStringArray(descriptionsResourceId);
	    	        		String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	    	        		// The expanded playlist inherits the current playlist's author,
	    	        		// category, description and language.
	    	        		playlistExpander.author = playlist.author;
	    	        		playlistExpander.category = playlist.category;
	    	        		playlistExpander.description = playlist.description;
	    	        		playlistExpander.language = playlist.language;
	                		expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	    				}
	            	}
	            }
	            // Checked after expansion, so a cancelled run reports CANCELLED_EXPANDING and not
	            // an error.
	            if (null != playlistExpander && playlistExpander.isCancelled())
	            {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
	    	        return;
	            }
	            if (null != expandedPlaylist) {
	                setStatus(PlaylistStatus.EXPANDED);     
		        	// AudioService receives the expanded playlist. currentPlaylist becomes the
		        	// expanded one only below.
		        	AudioService.onPlaylistExpanded(expandedPlaylist);
		        	if (null != expandedPlaylist) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	Audio314038_PlaylistManager.currentPlaylist = expandedPlaylist;
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            this.broadcastManager.sendBroadcast(broadcastIntent);
		        	}
	                
	                // The save uses the expanded playlist. The status moves from EXPANDED to
	                // SAVING, then to SAVED or ERROR_SAVING.
	                if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    return;
    	        }
    	        else
    	        {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlist.id);
    	        	return;
    	        }
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist may overwrite this with ERROR_SAVING at once if the playlist or
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio314038_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            
            // A cancel intent that reaches the worker does nothing more; its work was done in
            // onStartCommand.
            if (ACTION_CANCEL.equals(action)) return;
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread when the intent is delivered, so it can reach the work the
            // worker is doing right now.
            if ((ACTION_CANCEL.equals(action))) {
            	
            	cancelled = true;
            	
            	if (null != playlistStore) playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            	
            	if (null != playlistExpander) this.playlistExpander.cancel();
	        	
	        	// The intent still goes to super.onStartCommand below and is queued for the
	        	// worker.
	        	stopSelf();
            
            }
           
        }
        return super.onStartCommand(intent, flags, startId);
    	
    }

}
