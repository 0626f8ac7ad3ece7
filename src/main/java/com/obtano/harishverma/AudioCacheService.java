/*
 * Keeps a map from audio URIs to locally cached files, starts downloads for it, and relays
 * download, load, save and delete results to the rest of the app as local broadcasts.
 * queueDownload starts FileDownloader and puts the service in the foreground.
 * FileDownloaderReceiver and AudioCacheUpdaterReceiver update the map and count downloads down;
 * when the count reaches zero, the map is saved if it changed and the foreground notification is
 * removed. Loading and saving are handed to AudioCacheLoader and AudioCacheSaver by file name,
 * with maps shared through the static registry. The saver and loader receivers match results
 * against savingFile and loadingFile, so a stale result is ignored.
 */
package com.obtano.harishverma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Registry of maps keyed by cache file name, shared across instances. startSaving registers a
	 * map before sending only its file name, and the loader receivers look up loaded maps here by
	 * name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * File name of the active cacheMap. It is empty until switchCache sets it. queueDownload tags
	 * each download with it so the downloader receiver can tell its own downloads apart.
	 */
	private String currentFile = "";
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in progress. startSaving drops a second request for this name, and each
	 * saver result for it resets the field to "".
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load started by startLoader. Loader results for other names are not reported as
	 * cancelled or failed.
	 */
	private String loadingFile;
	/**
	 * When non-empty, each saver result for savingFile starts loading this file. startLoader and
	 * the loader receiver clear it once that file is loading or loaded.
	 */
	private String pendingFile = "";
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Number of downloads counted while the service is in the foreground. Every decrement clamps
	 * it at zero.
	 */
	private int activeDownloads;
	/**
	 * URIs of downloads in progress. Every removal that leaves the set empty sets it back to null,
	 * so readers check for null first, as isPending does.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Together with lastChangeTime, it drives hasChangedSinceSave. It is set only from
	 * saveStartTime when a save succeeds.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private long saveStartTime;
	
	/**
	 * If set, it receives each status change after the local STATUS_CHANGE broadcast.
	 */
	private AudioCache.StatusListener externalListener;
	
	/**
	 * Turns the map's report of a deleted entry into a DELETED broadcast, or into an ERROR
	 * broadcast whose message names the file that could not be removed.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String uri, String filePath, boolean deleted) {
			if (deleted) {
				broadcastDeleted(uri, filePath);
			}
			else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	
	/**
	 * Active map. switchCache and the merge-and-delete loader path replace it, and onDestroy sets
	 * it to null, which is why the public accessors check for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	
	/**
	 * Attached to every map made active. It stamps lastChangeTime so the next saveIfChanged sees a
	 * change, then broadcasts the key and the enum name of its new status.
	 */
	private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status newStatus) {
			lastChangeTime = System.currentTimeMillis();

			Intent i = new Intent();
			i.setAction("com.obtano.harishverma.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.obtano.harishverma.extra.STATUS", newStatus.name());
			i.putExtra("com.obtano.harishverma.extra.FILE", key);
			broadcastManager.sendBroadcast(i);
			
			if (externalListener != null)
				externalListener.onStatusChanged(key, newStatus);
		}		
	};
	
	/**
	 * An empty or null name is ignored, and a null map removes the entry for that name. The
	 * registry is created on first use.
	 */
	public static void registerCacheMap (String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMaps != null) {
			if (map != null)
				cacheMaps.put(fileName, map);
			else
				cacheMaps.remove(fileName);
		}
	}	
	
	/**
	 * Returns null for an empty name, when nothing was ever registered, or when the name has no
	 * entry.
	 */
	public static AudioCacheMap getCacheMap (String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		
		return null;
	}
	
	/**
	 * Handles FileDownloader broadcasts. Each branch acts only for a non-empty URI whose download
	 * was tagged with currentFile or that the active map already holds.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.obtano.harishverma.extra.AUDIO_CACHE_FILENAME");
			// A missing tag never matches, so such downloads count as current only through
			// cacheMap.hasItem.
			boolean currentCache = cacheFileName != null && cacheFileName.equals(currentFile);
			
			if ("com.obtano.harishverma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.obtano.harishverma.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentCache || cacheMap.hasItem(uri))) {
					String filePath = intent.getStringExtra("com.obtano.harishverma.extra.TO_PATH");
					
					cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
					
					// The URI may already be pending from queueDownload; the set ignores the
					// duplicate, so the count is unaffected.
					addPending(uri);
					
					Intent i = new Intent();
					i.setAction("com.obtano.harishverma.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.obtano.harishverma.extra.FROM_URI", uri);
					i.putExtra("com.obtano.harishverma.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(i);					
				}
			}
			
			if ("com.obtano.harishverma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.obtano.harishverma.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCache || cacheMap.hasItem(uri)) {
						String filePath = intent.getStringExtra("com.obtano.harishverma.extra.TO_PATH");

						cacheMap.setCached(uri, true);
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
						
						// Starts playback through the caller's PendingIntent. If that intent was
						// cancelled, the exception is swallowed and the download still completes.
						if (intent.getBooleanExtra("com.obtano.harishverma.extra.AUTOPLAY", false)) {
							PendingIntent i = intent.getParcelableExtra("com.obtano.harishverma.extra.AUTOPLAY_INTENT");
							if (i != null) {
								try {
									i.send();
								}
								catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						
						// Read before the URI is removed from pendingDownloads, since the removal
						// would make isPending return false.
						boolean isPending = currentCache || isPending(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(uri, filePath);
						
						// Example: two downloads are queued, so the count is 2. The first
						// DOWNLOADED lowers it to 1 and the service stays in the foreground. The
						// second lowers it to 0, which saves the map if changed and removes the
						// notification.
						if (isPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// This runs even when the URI was also found in the active map, so such a
					// download updates both the active map and the cache file it was tagged with.
					if (!currentCache) {
						String filePath = intent.getStringExtra("com.obtano.harishverma.extra.TO_PATH");

						// the download belongs to another cache file: let the updater record it there
						if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && filePath != null && !filePath.isEmpty()) {
							Intent i = new Intent("com.obtano.harishverma.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.obtano.harishverma.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							i.putExtra("com.obtano.harishverma.extra.KEY", uri);
							i.putExtra("com.obtano.harishverma.extra.PATH", filePath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
						}							
					}
				}
			}
			
			if ("com.obtano.harishverma.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.obtano.harishverma.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentCache || cacheMap.hasItem(uri))) {
					long progressBytes = intent.getLongExtra("com.obtano.harishverma.extra.PROGRESS_BYTES", 0);
					// Both values are cast because setProgress takes ints. They carry over
					// unchanged only below 2^31 bytes.
					int max = (int)intent.getLongExtra("com.obtano.harishverma.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.obtano.harishverma.extra.TO_PATH");
					if (filePath == null)
						filePath = "";
					else {
						// Shows only the file name. For example, "/data/cache/a.mp3" becomes
						// "a.mp3". A backslash is tried when there is no slash, and a path with
						// neither separator is shown whole.
						int index = filePath.lastIndexOf('/');
						if (index < 0)
							index = filePath.lastIndexOf('\\');
						if (index >= 0)
							filePath = filePath.substring(index + 1);
					}
					// Posted under the same id that queueDownload passes to startForeground, so it
					// updates the foreground notification instead of adding a second one.
					Notification notification = getNotificationBuilder().setContentText(filePath)
						.setProgress(max, (int)progressBytes, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);					
				}
			}
			
			if ("com.obtano.harishverma.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.obtano.harishverma.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentCache || cacheMap.hasItem(uri))) {
					// Lowers the count in the same way as a finished download, but sends no
					// DOWNLOADED broadcast. Listeners see the CANCELLED status through
					// statusListener.
					cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
					if (currentCache || isPending(uri)) {				
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
				
					}
				}
			}
			
			if ("com.obtano.harishverma.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.obtano.harishverma.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentCache || cacheMap.hasItem(uri))) {
					cacheMap.setStatus(uri, CacheItem.Status.ERROR);
					
					// A non-empty message goes out in the FILE extra of an ERROR broadcast.
					// Otherwise notifyError sends the same action with an empty FILE.
					String errorMessage = intent.getStringExtra("com.obtano.harishverma.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent i = new Intent();
						i.setAction("com.obtano.harishverma.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.obtano.harishverma.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(i);
					}
					else {
						notifyError();
					}
					
					if (currentCache || isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
				
					}
				}
			}			
		}		
	}
	
	/**
	 * Handles AudioCacheSaver results only for the file in savingFile. Each outcome clears
	 * savingFile, so a later save of that name is not dropped, and starts any load waiting in
	 * pendingFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.obtano.harishverma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.obtano.harishverma.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// lastSaveTime moves only on success, so a cancelled or failed save leaves the
					// map counted as changed. It takes the time the save started, so a change made
					// while it ran still counts.
					lastSaveTime = saveStartTime;
					Intent i = new Intent();
					i.setAction("com.obtano.harishverma.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.obtano.harishverma.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(i);				
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			
			if ("com.obtano.harishverma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.obtano.harishverma.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}				
				}				
			}
			
			if ("com.obtano.harishverma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.obtano.harishverma.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					notifyError();
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}				
				}
			}
		}		
	}
	
	/**
	 * Handles AudioCacheLoader results. The MERGE_AND_DELETE flag separates merge requests from
	 * mergeAndDelete from ordinary loads started by startLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.obtano.harishverma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.obtano.harishverma.extra.FILENAME");

				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.obtano.harishverma.extra.MERGE_AND_DELETE", false)) {
						boolean loaded = false;
						// The loaded map is looked up by its own name. The listeners are attached
						// first so the adopted map reports statuses and deletions here. merge is
						// called on it with the current map, and the loaded map then replaces it
						// under currentFile.
						if (fileName.length() > 0 && !fileName.equals(currentFile)) {
							final AudioCacheMap mapToDelete = getCacheMap(fileName);
							if (mapToDelete != null) {
								mapToDelete.deleteListener = deleteListener;
								mapToDelete.statusListener = statusListener;
								
								if (mapToDelete != cacheMap) {
									if (cacheMap != null)
										mapToDelete.merge(cacheMap);
								}
								cacheMap = mapToDelete;
								registerCacheMap(currentFile, cacheMap);
								
								//delete file
								File internalFile = getFileStreamPath(fileName);
								String internalPath = internalFile.getAbsolutePath();
								if (internalFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public final void onFinished(boolean deleted) {
										}										
									});
									deleteTask.execute(new String[]{internalPath});
								}
								
								markNotFound(AudioCacheService.this, fileName);
								
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								
								loaded = true;
							}
						}
						if (loaded) {
							// Makes the merged map count as changed, so the next saveIfChanged
							// writes it under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFile)) {
						// A result for a file other than currentFile is ignored, as when the cache
						// was switched during the load. switchCache finds the loaded map by name
						// and merges the current entries into it unless it is the same object.
						switchCache(fileName, true);
						
						if (fileName.equals(pendingFile)) {
							pendingFile = "";
						}
						
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						
						loadingFile = "";
					}					
				}
			}
			
			if ("com.obtano.harishverma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.obtano.harishverma.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(loadingFile)) {
						broadcastCancelled(fileName);				
						loadingFile = "";
					}
				}
			}
			
			if ("com.obtano.harishverma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.obtano.harishverma.extra.FILENAME");
				// For a merge request, a missing file is only remembered through markNotFound. No
				// error is reported, because loadingFile was never set for it.
				if (intent.getBooleanExtra("com.obtano.harishverma.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if (fileName != null) {
						if (fileName.equals(loadingFile)) {
							notifyError();							
							loadingFile = "";
						}
					}
				}
			}
			
			if ("com.obtano.harishverma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.obtano.harishverma.extra.FILENAME");
				// Errors on merge requests are dropped silently.
				if (!intent.getBooleanExtra("com.obtano.harishverma.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null) {
						if (fileName.equals(loadingFile)) {
							notifyError();							
							loadingFile = "";
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Saves under currentFile only when a status change or load came after the last successful
	 * save.
	 */
	private void saveIfChanged () {
		if (hasChangedSinceSave()) {
			startSaving(currentFile, cacheMap);
		}
	}
	
	/**
	 * Records the name as a "notfound_" key set to true in the private "AudioCacheService"
	 * preferences, which mergeAndDelete reads. apply writes the change in the background.
	 */
	private static void markNotFound (Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0)			
			return;
		
		SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}		
	}	
	
	/**
	 * Handles AudioCacheUpdater results for downloads forwarded to another cache file. Results are
	 * keyed by URI only, so the count is lowered only when that URI is pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obtano.harishverma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String id = intent.getStringExtra("com.obtano.harishverma.extra.KEY");
				if (id != null && id.length() > 0) {
					String path = intent.getStringExtra("com.obtano.harishverma.extra.PATH");
					// A DOWNLOADED broadcast is sent whether or not the URI was pending; only the
					// count handling depends on isPending.
					boolean autoplay = intent.getBooleanExtra("com.obtano.harishverma.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent i = intent.getParcelableExtra("com.obtano.harishverma.extra.AUTOPLAY_INTENT");
						if (i != null) {
							try {
								i.send();
							}
							catch (PendingIntent.CanceledException ex) {		
							}
						}
					}
					
					if (isPending(id)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(id);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}						
						broadcastDownloaded(id, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}			
					}
					else {
						broadcastDownloaded(id, path);
					}					
				}
			}
			else if ("com.obtano.harishverma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String id = intent.getStringExtra("com.obtano.harishverma.extra.KEY");
				if (id != null && id.length() > 0) {
					if (isPending(id)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(id);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}			
					}
				}
			}
			else if ("com.obtano.harishverma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String id = intent.getStringExtra("com.obtano.harishverma.extra.KEY");
				if (id != null && id.length() > 0) {
					if (isPending(id)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(id);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}			
					}
				}
			}
		}	
	}
	
	/**
	 * An empty name, a null map or a save already running for this name returns without action.
	 * The map is registered before the saver starts, because only the name travels in the intent.
	 * saveStartTime is recorded for the SAVED handler.
	 */
	private void startSaving (String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0)
			return;
		
		if (map == null)
			return;
		
		if (fileName.equals(savingFile))
			return;
		
		Intent i = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(fileName, map);
		i.putExtra("com.obtano.harishverma.extra.FILENAME", fileName);
		savingFile = fileName;				
		saveStartTime = System.currentTimeMillis();
		android.support.v4.content.ContextCompat.startForegroundService(this, i);		
	}
	
	/**
	 * When a map is registered under the name, it is adopted with the listeners attached, and the
	 * current entries are merged in if copyCurrent is set and it is a different object. Otherwise
	 * a new empty map is registered and the loader is started to fill it, and the old entries are
	 * not carried over. currentFile is updated in both cases.
	 */
	private void switchCache (String fileName, boolean copyCurrent) {	
		AudioCacheMap map = getCacheMap(fileName);
		if (map != null) {
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if (copyCurrent && cacheMap != null && map != cacheMap)
				map.merge(cacheMap);
			cacheMap = map;
		}
		else {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(fileName, cacheMap);
			startLoader(fileName);
		}
		currentFile = fileName;
	}
	
	private boolean hasChangedSinceSave () {
		// A strict comparison. With both times at 0 nothing has changed, and a change stamped at
		// 1000 after a save that started at 1000 does not count.
		return lastChangeTime > lastSaveTime;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first, because every receiver registration and broadcast below depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		ConnectionState.init(getApplicationContext());

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The channel id must match the one in getNotificationBuilder. VISIBILITY_SECRET hides the
		// notification on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Ensures cacheMap is a map of its own rather than null or AudioCacheMap.EMPTY before the
		// status listener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = statusListener;
		
		// Every broadcast handled here carries CATEGORY_DEFAULT, so the filter requires it. Each
		// receiver is registered at most once per instance.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obtano.harishverma.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.obtano.harishverma.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.obtano.harishverma.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.obtano.harishverma.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.obtano.harishverma.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();			
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obtano.harishverma.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.obtano.harishverma.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.obtano.harishverma.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);			
			saverReceiver = new AudioCacheSaverReceiver();			
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obtano.harishverma.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.obtano.harishverma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.obtano.harishverma.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.obtano.harishverma.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);			
			loaderReceiver = new AudioCacheLoaderReceiver();			
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obtano.harishverma.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.obtano.harishverma.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.obtano.harishverma.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);			
			updaterReceiver = new AudioCacheUpdaterReceiver();			
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save. That save therefore starts even if one
		// was running, since savingFile is now "", but its result is not received. Afterwards the
		// listeners are detached and the map is dropped.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}	
		
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reads the action without a null check, so every start intent must carry one. START and
		// SET_ITEM only make sure the service is running.
		String action = intent.getAction();
		if (action.equals("com.obtano.harishverma.AudioCache.action.START")) {
		}
		else if (action.equals("com.obtano.harishverma.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.obtano.harishverma.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFile != null && currentFile.length() > 0)
					fileName = currentFile;
			}
			
			// With ONLY_IF_CHANGED set, the save is skipped unless hasChangedSinceSave. Without a
			// name, currentFile is used, and an empty name is ignored by startSaving.
			if (!intent.getBooleanExtra("com.obtano.harishverma.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
				saveCache(fileName);
		}
		else if (action.equals("com.obtano.harishverma.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.obtano.harishverma.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFile != null && currentFile.length() > 0)
					fileName = currentFile;
			}
			
			// Only starts the loader. The loader receiver adopts the result only if the name
			// equals currentFile.
			startLoader(fileName);
		}
		else if (action.equals("com.obtano.harishverma.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.obtano.harishverma.AudioCache.action.DOWNLOAD")) {
			queueDownload(
				intent.getStringExtra("com.obtano.harishverma.extra.FROM_URI"), 
				intent.getBooleanExtra("com.obtano.harishverma.extra.OVERWRITE", false), 
				intent.getBooleanExtra("com.obtano.harishverma.extra.AUTOPLAY", false), 
				intent.getParcelableExtra("com.obtano.harishverma.extra.AUTOPLAY_INTENT"));
		}	
		else if (action.equals("com.obtano.harishverma.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.obtano.harishverma.extra.FROM_URI"));
		}	
		
		// The service is not restarted by the system after being killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {	
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
	
	private void saveCache(String fileName) {
		startSaving(fileName, cacheMap);
	}
	
	final void notifyError() {
		Intent i = new Intent();
		i.setAction("com.obtano.harishverma.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is empty, so receivers get no file name or message.
		i.putExtra("com.obtano.harishverma.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * An empty name, or the file already in loadingFile, returns without starting the loader. The
	 * loader runs as an ordinary started service, unlike the saver.
	 */
	final void startLoader (String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		
		if (fileName.equals(loadingFile))
			return;
		
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.obtano.harishverma.extra.FILENAME", fileName);
		loadingFile = fileName;
		startService(i);		
		
		if (fileName.equals(pendingFile))
			pendingFile = "";
	}	
	
	final void broadcastDownloaded (String uri, String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obtano.harishverma.AudioCache.broadcast.DOWNLOADED");						
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obtano.harishverma.extra.FROM_URI", uri);
		broadcast.putExtra("com.obtano.harishverma.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);				
	}

	final void broadcastLoaded (String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obtano.harishverma.AudioCache.broadcast.LOADED");						
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obtano.harishverma.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	final void broadcastCancelled (String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obtano.harishverma.AudioCache.broadcast.CANCELLED");						
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obtano.harishverma.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);						
	}
	
	final void broadcastDeleted (String uri, String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obtano.harishverma.AudioCache.broadcast.DELETED");						
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obtano.harishverma.extra.FROM_URI", uri);
		broadcast.putExtra("com.obtano.harishverma.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);						
	}
	
	final void broadcastErrorMessage (String uri, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obtano.harishverma.AudioCache.broadcast.ERROR");						
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obtano.harishverma.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.obtano.harishverma.extra.FILE", uri);
		broadcastManager.sendBroadcast(broadcast);						
	}

	/**
	 * Built once and reused for every download notification, on the "audio_cache" channel created
	 * in onCreate. Values set by progress updates stay on the builder; queueDownload resets only
	 * the text.
	 */
	private NotificationCompat.Builder getNotificationBuilder () {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	private void addPending (String uri) {
		if (pendingDownloads == null) {
			// A set, so a URI added by both queueDownload and the DOWNLOADING broadcast is stored
			// once.
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}
	
	/**
	 * A null name throws; an empty one is ignored. With no current file, the new map takes over
	 * the current entries. Otherwise the current map is registered and saved under its old name,
	 * and the switch takes no entries. After onDestroy, cacheMap is null and the switch alone
	 * runs.
	 */
	public final void selectCache (String fileName) {
		if (fileName.length() <= 0)
			return;
		
		if (cacheMap != null) {
			if (fileName.equals(currentFile))
				return;
			
			if (currentFile == null || currentFile.length() <= 0) {
				switchCache(fileName, true);
				return;
			}
			
			registerCacheMap(currentFile, cacheMap);
			saveCache(currentFile);
		}
		
		switchCache(fileName, false);
	}
	
	final boolean isPending (String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}
	
	/**
	 * Returns true for a URI already pending, or one already cached whose file exists
	 * (ALREADY_IN_CACHE and READY). Returns false with no map, an empty URI or no connection. Only
	 * past these checks does a download count toward the foreground state.
	 */
	public final boolean queueDownload (String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(uri))
			return true;
		
		if (cacheMap == null || uri == null || uri.length() <= 0)
			return false;
		
		if (!overwrite) {
			if (cacheMap.isCached(uri)) {
				String filePath = cacheMap.getPath(uri);
				if (new File(filePath).exists()) {
					cacheMap.setStatus(uri, CacheItem.Status.READY);
					
					Intent i = new Intent();
					i.setAction("com.obtano.harishverma.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.obtano.harishverma.extra.FROM_URI", uri);
					i.putExtra("com.obtano.harishverma.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(i);	
					return true;
				}
			}
		}
		
		if (!ConnectionState.isConnected())
			return false;
		
    	Notification notification = getNotificationBuilder()		
			.setContentText("")
			.build();
		// The service stays in the foreground while the count is above zero; only a download
		// that starts counts. The receivers lower it and stop the foreground.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
		
		// Creates the cache directory before a path is made for the downloader. A failure here is
		// not checked.
		new File(cacheMap.getDirectory()).mkdirs();
		String filePath = cacheMap.createPath(uri);
		cacheMap.setPath(uri, filePath);
		
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.obtano.harishverma.extra.FROM_URI", uri);
		i.putExtra("com.obtano.harishverma.extra.TO_PATH", cacheMap.getPath(uri));
		i.putExtra("com.obtano.harishverma.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.obtano.harishverma.extra.AUTOPLAY", autoplay);
		i.putExtra("com.obtano.harishverma.extra.AUDIO_CACHE_FILENAME", currentFile);
		i.putExtra("com.obtano.harishverma.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			i.putExtra("com.obtano.harishverma.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The downloader is told to reject text/html responses, and the download is tagged with
		// currentFile for the receivers.
		i.putExtra("com.obtano.harishverma.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		i.putStringArrayListExtra("com.obtano.harishverma.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		startService(i);		
		
		// Added after the service start. Until then isPending is false, so a second call for the
		// same URI in between would also pass the checks above.
		addPending(uri);
		return true;
	}
	
	public final boolean downloadItem (String uri) {		
		return queueDownload(uri, false, false, null);
	}
	
	/**
	 * Acts only for QUEUED or DOWNLOADING items. The count is lowered later, when the downloader's
	 * CANCELLED broadcast arrives.
	 */
	public final void cancelDownload (final String uri) {
		if (cacheMap == null || uri == null || uri.length() <= 0)
			return;

		CacheItem.Status status = cacheMap.getStatus(uri);
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
			Intent i = new Intent("com.obtano.harishverma.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
	        	i.putExtra("com.obtano.harishverma.extra.FROM_URI", uri);
			i.putExtra("com.obtano.harishverma.extra.TIMESTAMP", System.currentTimeMillis());
			i.putExtra("com.obtano.harishverma.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(i);			
		}
	}
	
	/**
	 * Returns false with no map, an empty URI, no connection or an uncached item. A missing path
	 * returns true with no change. A file already gone is marked uncached and READY without a
	 * broadcast. Otherwise the delete runs in the background and its callback broadcasts the
	 * outcome.
	 */
	public final boolean deleteItem (final String uri) {
		if (cacheMap == null || uri == null || uri.length() <= 0 || !ConnectionState.isConnected() || !cacheMap.isCached(uri))
			return false;
		
		final String filePath = cacheMap.getPath(uri);
		if (filePath == null || filePath.length() <= 0)
			return true;
		
		File file = new File(filePath);
		if (!file.exists()) {
			cacheMap.setCached(uri, false);
			cacheMap.setStatus(uri, CacheItem.Status.READY);
			return true;
		}
			
		FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
			@Override
			public final void onFinished(boolean deleted) {
				if (deleted) {
					cacheMap.setCached(uri, false);
					cacheMap.setStatus(uri, CacheItem.Status.READY);
					broadcastDeleted(uri, filePath);
				}
				else {
					broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
				}
			}
		});
		deleteTask.execute(new String[]{filePath});
		
		return true;
	}
	
	/**
	 * This accessor and the ones below fall back to an empty item, false, "" or no action once
	 * onDestroy has cleared the map.
	 */
	public final CacheItem getItem (String uri) {
		if (cacheMap != null)
			return cacheMap.getItem(uri);
		
		return CacheItem.empty();
	}
	
	public final boolean isAvailable (String uri) {
		if (cacheMap != null)
			return cacheMap.hasItem(uri);
		
		return false;
	}
	
	public final boolean isCached (String uri) {
		if (cacheMap != null)
			return cacheMap.isCached(uri);
		
		return false;
	}
	
	public final String getPath (String uri) {
		if (cacheMap != null)
			return cacheMap.getPath(uri);
		
		return "";
	}	
	
	public final void setProgress (String uri, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(uri, progress);
	}
	
	public final void setItemStatus (String uri, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setStatus(uri, status);
	}
	
	public final void setItemFlag (String uri, boolean flag) {
		if (cacheMap != null)
			cacheMap.setCached(uri, flag);
	}
	
	/**
	 * A null name throws. Files marked not found or equal to currentFile are skipped. The loader
	 * is started with MERGE_AND_DELETE and without setting loadingFile, so its LOADED result goes
	 * to the merge branch of the loader receiver.
	 */
	public final void mergeAndDelete (String otherAudioCache) {
		if (otherAudioCache.length() <= 0)
			return;
		
		boolean notFound = false;
		if (otherAudioCache.length() > 0) {
			SharedPreferences p = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (p != null) {
				notFound = p.getBoolean("notfound_" + otherAudioCache, false);
			}
		}
		if (notFound)
			return;
		
		if (otherAudioCache.equals(currentFile))
			return;

		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.obtano.harishverma.extra.FILENAME", otherAudioCache);
		i.putExtra("com.obtano.harishverma.extra.MERGE_AND_DELETE", true);
		startService(i);
	}
}
