/*
 * Shows an audio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, plus a per-track context menu for track info, system sounds, sharing, downloads
 * and playback actions. It binds an audio playback service and an audio cache service in onStart
 * and unbinds them in onStop. Commands go to the playback service as startService intents carrying
 * action strings, and state comes back as local broadcasts handled by AudioServiceReceiver. The
 * playlist is either built from resource arrays in onCreate or loaded or expanded by a playlist
 * manager service; PlaylistManagerReceiver gets the result, and refreshList and
 * syncServicePlaylist reconcile it with the list and the service. When the cache service connects,
 * CacheSyncTask brings its track records in line with wifi state, file existence and the live
 * track. Track info dialog state, shuffle and repeat modes, and the scroll row are kept in fields,
 * the instance bundle and preferences so they survive recreation.
 */
package com.obtano.harishverma;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks: refreshList
 * passes this activity to the PlaylistAdapter constructor, so row selections arrive in
 * onItemSelected and row menus are built by onCreateItemContextMenu, whose choices come back
 * through onContextItemSelected.
 */
public class Audio314038 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * SetRingtoneReceiver processes broadcasts from the SetRingtoneService to
     * know when setting a ringtone, notification or alarm sound is complete.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered through the local broadcast manager in onStart and removed in onStop, so it
         * only hears the ringtone service while the activity is started; local broadcasts are
         * delivered on the main thread.
         */
        @Override 
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            if (!ACTION_RINGTONE_SET.equals(action))
            {
                ACTION_RINGTONE_ERROR.equals(action);
            }        
        }
    }

    /**
     * This class is used to process broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override 
        public void onReceive(Context context, Intent intent) 
        {
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with current
     * conditions: wifi state, whether cached files still exist, and which track the audio service
     * is playing. cacheConnection creates one each time the cache service connects, sets its
     * activity field and executes it; onStop cancels it. doInBackground returns whether any record
     * changed, and onPostExecute uses that to decide whether the list needs rebinding.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Must be set before execute, since doInBackground dereferences it at once; the task reads
         * the activity's playlist, cacheService and audioService fields from the worker thread
         * each time it uses them.
         */
        Audio314038 activity;
        
        @Override 
        protected final Boolean doInBackground(Object... args) 
        {
            // Becomes true as soon as any setItemFlag or setItemStatus call is made; a null
            // playlist, an unbound cache service or an empty playlist leave it false, so
            // onPostExecute skips the refresh.
            boolean itemReset = false;

            if (activity.playlist != null)
            {            
                if (activity.cacheService != null)
                {
                    // Connectivity is sampled once before the loop so every track is judged
                    // against the same wifi and online state, even if the network changes during
                    // the pass.
                    boolean wifiEnabled = ConnectionState.isWifiEnabled();
                    boolean onlineStatus = ConnectionState.isOnline();
            
                    // With the audio service bound the pass also reconciles playing, streaming and
                    // paused statuses and starts queued downloads; without it only the wifi-only
                    // flag and downloaded-file checks are made.
                    if (activity.audioService != null)
                    {
                        // isPlaylistLive holds when the service's playlist has the same id as this
                        // one. Otherwise liveItem is AudioItem.empty() instead of the service's
                        // current item, and isLiveItem is only acted on together with
                        // isPlaylistLive below, so no track here is treated as live while another
                        // playlist plays.
                        boolean isPlaylistLive = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                        AudioItem liveItem = isPlaylistLive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        
                        int count = activity.playlist.size();
                        
                        // The isCancelled test lets onStop end the pass between tracks; tracks
                        // after that point keep their old records, and AsyncTask then calls
                        // onCancelled instead of onPostExecute.
                        for (int i = 0; i < count && !isCancelled(); ++ i)
                        {
                            AudioItem item = activity.playlist.getItem(i);
                            
                            if (item != null)
                            {
                                // The track uri is the key for every cache-service call here,
                                // while the record's own fileName is the stored file's name that
                                // getPath turns into a full path.
                                String fileName = item.uri;
                                boolean isLiveItem = item.isSameAs(liveItem);
                                // Tracks without a cache record skip the flag and status checks
                                // but still reach the live-track update further down.
                                if (activity.cacheService.isAvailable(fileName))
                                {
                                    CacheItem cache = activity.cacheService.getItem(fileName);

                                    // A wifi-only record keeps its flag only while wifi is on and
                                    // its cached file exists; for example, turning wifi off clears
                                    // the flag even when the file is still on disk, and marks the
                                    // pass as changed.
                                    if (cache.wifiOnly)
                                    {
                                        // Only wifi mode cache items are affected
                                        // by changes in WiFi connectivity
                                        //
                                        boolean validFile = false;

                                        // The conditions are checked left to right, so the file
                                        // system is only touched when wifi is on and the record
                                        // names a non-empty file.
                                        if (wifiEnabled && activity.cacheService != null && cache.fileName != null && cache.fileName.length() > 0)
                                        {
                                            String cacheFolder = activity.cacheService.getPath(cache.fileName);
                                            File f = new File(cacheFolder);

                                            validFile = f.exists();
                                        }

                                        if (!validFile)
                                        {
                                            // Wifi Only stream but no wifi or file is invalid, so reset wifi 
                                            // only flag to false.
                                            activity.cacheService.setItemFlag(fileName, false);
                                            itemReset = true;
                                        }
                                    }
                                    else if (cache.state == CacheItem.Status.DOWNLOADED)
                                    {
                                        // A downloaded item can be reset depending on
                                        // changes in WiFi connectivity
                                        //
                                        boolean validFile = false;

                                        if (wifiEnabled && activity.cacheService != null && cache.fileName != null && cache.fileName.length() > 0)
                                        {
                                            String cacheFolder = activity.cacheService.getPath(cache.fileName);
                                            File f = new File(cacheFolder);

                                            validFile = f.exists();
                                        }

                                        // A downloaded record with its file present under wifi
                                        // gets the wifi-only flag set; otherwise its status drops
                                        // to NONE. Either way the pass counts as changed, so any
                                        // downloaded track triggers a list refresh. Example: wifi
                                        // off with the file present still resets the status to
                                        // NONE.
                                        if (validFile)
                                        {
                                            activity.cacheService.setItemFlag(fileName, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(fileName, CacheItem.Status.NONE);
                                        }

                                        itemReset = true;
                                    }

                                    // The status used for the download and stale-playback checks
                                    // is read from the record fetched above.
                                    CacheItem.Status cacheState = cache.state;
                                    
                                    // Queued downloads are only started while online and only for
                                    // downloadable tracks that are not live streams; starting a
                                    // download does not by itself mark the pass as changed.
                                    if (onlineStatus && cacheState == CacheItem.Status.QUEUED)
                                    {
                                        // If online, attempt to download, so long as this is not a live stream.
                                        if (item.isDownloadable() && !item.type.isLiveStream())
                                        {
                                            activity.cacheService.downloadItem(item.uri);
                                        }
                                    }
                                    else if (cacheState == CacheItem.Status.PLAYING ||
                                             cacheState == CacheItem.Status.STREAMING)
                                    {
                                        if (!isPlaylistLive || !isLiveItem)
                                        {
                                            // This item was previously marked as playing or streaming
                                            // but the playlist isn't live or this isn't the item
                                            // currently playing so mark it as stopped.
                                            activity.cacheService.setItemStatus(fileName, CacheItem.Status.STOPPED);
                                            itemReset = true;
                                        }
                                    }
                                }
                                
                                if (isPlaylistLive && isLiveItem)
                                {
                                    // This item is currently playing so update
                                    // the item's status to indicate that the item
                                    // is being played live (streaming).
                                    
                                    if (activity.audioService.isPlaying())
                                    {
                                        // For the track the service is on, a playing service sets
                                        // STREAMING or PLAYING depending on isStreaming, a paused
                                        // one sets PAUSED, and any other service state leaves the
                                        // record as the checks above left it.
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.cacheService.setItemStatus(fileName, CacheItem.Status.STREAMING);
                                            itemReset = true;
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(fileName, CacheItem.Status.PLAYING);
                                            itemReset = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.Status.PAUSED);
                                        itemReset = true;
                                    }
                                }
                            }
                        } 
                    }
                    else
                    {
                        // No audio service bound to this activity
                        //
                        int count = activity.playlist.size();
                        
                        // Same walk without a bound audio service: only the wifi-only and
                        // downloaded checks run, so playing or streaming statuses and queued
                        // downloads wait for a pass made while the service is bound.
                        for (int i = 0; i < count && !isCancelled(); ++ i)
                        {
                            AudioItem item = activity.playlist.getItem(i);
                            
                            if (item != null)
                            {
                                String fileName = item.uri;
                                if (activity.cacheService.isAvailable(fileName))
                                {
                                    CacheItem cache = activity.cacheService.getItem(fileName);

                                    if (cache.wifiOnly)
                                    {
                                        boolean validFile = false;

                                        if (wifiEnabled && activity.cacheService != null && cache.fileName != null && cache.fileName.length() > 0)
                                        {
                                            String cacheFolder = activity.cacheService.getPath(cache.fileName);
                                            File f = new File(cacheFolder);

                                            validFile = f.exists();
                                        }

                                        if (!validFile)
                                        {
                                            // Wifi Only and no valid file, so
                                            // reset wifi only flag to false.
                                            //
                                            activity.cacheService.setItemFlag(fileName, false);
                                            itemReset = true;
                                        }
                                    }
                                    else if (cache.state == CacheItem.Status.DOWNLOADED)
                                    {
                                        boolean validFile = false;

                                        if (wifiEnabled && activity.cacheService != null && cache.fileName != null && cache.fileName.length() > 0)
                                        {
                                            String cacheFolder = activity.cacheService.getPath(cache.fileName);
                                            File f = new File(cacheFolder);

                                            validFile = f.exists();
                                        }

                                        if (validFile)
                                        {
                                            activity.cacheService.setItemFlag(fileName, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(fileName, CacheItem.Status.NONE);
                                        }

                                        itemReset = true;
                                    }
                                }
                            }
                        } 
                    }                
                }
            }

            // AsyncTask hands this value to onPostExecute on the main thread when the pass was not
            // cancelled.
            return itemReset;
        }

        /**
         * Records changed before cancellation stay changed in the cache service; the list is
         * simply not rebound.
         */
        @Override
        protected final void onCancelled() {
            // No action
        }

        @Override
        protected final void onPostExecute(Boolean resets) {
            // Refresh the adapter so it reloads resets, if any
            if (!isCancelled() && resets && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** 
     * Command Handler methods
     */
    @Override
    public void onClick(View view) 
    {
        // Each control button and the two indicator buttons are given this listener in onCreate;
        // the branches below dispatch on the view id, and a null view or an unknown id does
        // nothing.
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                // Play button
                if (audioService != null)
                {
                    // The service is handed this activity's playlist before the play request so
                    // the track index put in the intent refers to this list; retryCount is reset
                    // to zero for the new request.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // The intent targets the service's own class with the action it reports, and
                    // startService is used rather than the binding alone so playback is a started
                    // request that does not depend on this activity staying bound.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // With no playlist the request still goes out, with index 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (viewId == R.id.pause)
            {
                // Pause button
                if (audioService != null)
                {
                    // Pause and stop need a bound service; before onServiceConnected these buttons
                    // do nothing.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            
            else if (viewId == R.id.stop)
            {
                // Stop button
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (viewId == R.id.prev)
            {
                // Prev button
                if (isPlayingThisPlaylist())
                {
                    // When the service plays this playlist it moves to the previous track itself
                    // and reports back through broadcasts.
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    // Otherwise only the local current index moves and the rows are rebound to
                    // show it; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.next)
            {
                // Next button
                if (isPlayingThisPlaylist())
                {
                    // Same split as the previous button: the service advances when it plays this
                    // list, otherwise only the local index advances, with a manual reason.
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
 
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode and change
                // shuffle indicator icon's image.
                //
                Playlist.ShuffleMode state = getShuffleMode();
            
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; setShuffleMode
                // updates the playlists, the indicator and the preferences, and shows the toast.
                if (state == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }  
            
            else if (viewId == R.id.indicator_repeat)
            {
                // Step to the next repeat mode and change
                // repeat indicator icon's image.
                //
                Playlist.RepeatMode state = getRepeatMode();
            
                // Each tap steps one place through a fixed cycle: OFF becomes ONE_TRACK, ONE_TRACK
                // becomes ALL_TRACKS, and ALL_TRACKS returns to OFF; the current mode is read from
                // the preferences, not from the playlist.
                switch (state)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context Menu handler method
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An out-of-range position leaves the menu empty. Every entry uses its group id to name
        // the action and the row position as its item id, which onContextItemSelected reads back
        // as the track position.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            
            if (item != null)
            {
                // Only a real item gets its title as header and a track-info entry; a null item
                // gets the generic title but can still receive the other entries.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature flag and a device that passes isGsmPhone;
            // the notification, alarm and share entries only need their flags.
            if (ringtoneEnabled && isGsmPhone())
            {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the selection of an item in the track context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position stored when the menu was built; -1 means no position and
        // the item goes to the base class.
        int trackPosition = item.getItemId();

        if (trackPosition != -1)
        {
            int groupId = item.getGroupId();
            AudioItem track = null;
            boolean logEvent = false;

            // Track info is handled before the switch and returns true at once, so it is never
            // counted for the analytics event below.
            if (groupId == CONTEXT_MENU_TRACK_INFO_GROUP_ID)
            {
                if (playlist != null)
                {
                    track = playlist.getItem(trackPosition);

                    if (track != null)
                    {
                        track.type.isLiveStream();
                        // pendingItem must be set before showDialog: showDialog creates the
                        // progress dialog through onCreateDialog the first time and then calls
                        // onPrepareDialog, which reads pendingItem to start the lookup.
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            }

            switch (groupId)
            {
                case CONTEXT_MENU_RINGTONE_GROUP_ID:
                {
                    if (ringtoneEnabled)
                    {
                        // From Android M on, changing system sounds needs the write-settings
                        // grant; without it the user is sent to the settings screen first and
                        // onActivityResult resumes with the stored request. The notification and
                        // alarm cases follow the same steps with their own request codes.
                        if (canWriteSettings())
                        {
                            checkPermissionThenSet(SET_RINGTONE_PERMS_REQUEST_CODE, trackPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMS_REQUEST_CODE, trackPosition);
                        }
                    }

                    break;
                }
                
                case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionThenSet(SET_NOTIFICATION_PERMS_REQUEST_CODE, trackPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_NOTIFICATION_PERMS_REQUEST_CODE, trackPosition);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_ALARM_GROUP_ID:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionThenSet(SET_ALARM_PERMS_REQUEST_CODE, trackPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_ALARM_PERMS_REQUEST_CODE, trackPosition);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_SHARE_GROUP_ID:
                {
                    if (shareEnabled)
                    {
                        // sendIntent stays null when there is no playlist or no item at the
                        // position, so only an error toast is shown.
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            track = playlist.getItem(trackPosition);

                            if (track != null)
                            {
                                String trackDescription = describeTrack(track);

                                if (trackDescription.length() == 0)
                                {
                                    String appName = AppResources.getAppName(this, accentColor);
                                    trackDescription = getString(R.string.listening_to, appName);
                                }

                                // A plain-text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_PLAY_GROUP_ID:
                {
                    if (playlist != null)
                    {
                        track = playlist.getItem(trackPosition);

                        // Only downloadable tracks that are not live streams are handled; the
                        // track is downloaded first and a pending play request is attached, to be
                        // sent once the download completes.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            // Build the intent that plays the track once the file is downloaded.
                            int intentId = IdGenerator.nextId();

                            // This local shadows the field for the rest of the block and holds the
                            // same reference.
                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;
                            // The play request names AudioService directly and carries the
                            // playlist id, the playlist manager's prefix and, when present, the
                            // track title, since it is sent later as a pending intent rather than
                            // through the bound service.
                            Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, trackPosition);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                            if (playlist != null)
                            {
                                playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX", Audio314038_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                playIntent.putExtra("com.example.audioplayer.extra.TITLE", trackTitle);
                            }

                            // Add a pending intent that loads the playlist as the value of
                            // the PLAYLIST_LOAD_INTENT extra.
                            //
                            Intent loadIntent = Audio314038_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);

                            // Each pending intent gets a fresh request code from IdGenerator;
                            // PendingIntent.getService returns an existing pending intent when
                            // request code and intent match, so distinct codes keep earlier
                            // requests from being reused.
                            int loadIntentId = IdGenerator.nextId();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentId, loadIntent, 0);

                            // The load request for the playlist file travels inside the play
                            // request as a pending intent under its own extra.
                            playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // Create a pending intent for the track play itself
                            PendingIntent replacementIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                            // A null pending intent skips the download and shows a service error
                            // toast.
                            if (replacementIntent != null)
                            {
                                // With the cache service bound the download is queued directly
                                // with the play request attached; otherwise the service is started
                                // with the same uri, autoplay set and the play request as extras.
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(track.uri, false, true, replacementIntent);
                                }

                                else
                                {
                                    // The download service hasn't been connected. Start the service to queue the download
                                    // together with the intent to perform when the download completes.
                                    //
                                    Context context = getApplicationContext();
                                    Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, context, AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra("com.obtano.harishverma.extra.AUTOPLAY_INTENT", replacementIntent);
                                    startService(downloadIntent);
                                }

                                // Only a queued download counts for the analytics event; a track
                                // that is not downloadable leaves logEvent false.
                                logEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    
                    break;
                }

                case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
                {
                    if (playlist != null)
                    {
                        track = playlist.getItem(trackPosition);

                        // Plain download without playback: same eligibility test as the play case,
                        // with autoplay false and no pending request when the service has to be
                        // started.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(track.uri);
                            }
                            else
                            {
                                Context context = getApplicationContext();
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, context, AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
                {
                    // Cancelling needs the bound cache service; while it is not bound this choice
                    // does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        track = playlist.getItem(trackPosition);

                        if (track != null)
                        {
                            cacheService.cancelDownload(track.uri);
                        }
                    }

                    break;
                }

                // Both group values play the chosen track through playTrack and count for the
                // analytics event.
                case 14:
                case 15:
                {
                    // Play the selected track
                    playTrack(trackPosition);
                    logEvent = true;
                    break;
                }
                
                case CONTEXT_MENU_PAUSE_GROUP_ID:
                {
                    // Pause acts only when the service is on this playlist and the chosen row is
                    // its current track; any other row leaves playback untouched.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.hasSameId(audioService.getPlaylist()) && 
                            playlist.isCurrentIndex(trackPosition))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    break;
                }
                
                case CONTEXT_MENU_STOP_GROUP_ID:
                {
                    // Stop follows the same rule as pause: it reaches the service only for the
                    // current row of the playlist the service is playing.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.hasSameId(audioService.getPlaylist()) && 
                            playlist.isCurrentIndex(trackPosition))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_RESET_POSITION_GROUP_ID:
                {
                    // If cache or audio service is bound, attempt to reset
                    //
                    if (audioService != null && playlist != null)
                    {
                        // Reset needs the audio service bound even when only the cached position
                        // changes. For the current row of the live playlist the player seeks to 0
                        // and the cache record's progress is cleared; for any other row only the
                        // cached progress is cleared, which needs the cache service. Example: row
                        // 4 while row 2 plays sets row 4's stored progress to 0 and leaves the
                        // player alone.
                        boolean isReset = false;

                        if (playlist.hasSameId(audioService.getPlaylist()) && 
                            playlist.isCurrentIndex(trackPosition))
                        {
                            // Rewind the track being played, then reset the cached position
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            
                            if (cacheService != null)
                            {
                                // The cache key comes from the playlist for that position rather
                                // than from the track uri used by the other cache calls.
                                cacheService.setProgress(playlist.getCacheKey(trackPosition), 0);
                            }
                            
                            isReset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getCacheKey(trackPosition), 0);
                            isReset = true;
                        }
                        
                        // Rows are rebound only when something was reset, so they show the new
                        // position.
                        if (isReset)
                        {
                            // Refresh the adapter so it reloads resets, if any
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    break;
                }
                
                case CONTEXT_MENU_DELETE_DOWNLOAD_GROUP_ID:
                {
                    if (playlist != null)
                    {
                        track = playlist.getItem(trackPosition);

                        if (track != null)
                        {
                            // Delete goes through the bound cache service when available;
                            // otherwise the service is started with a delete request for the same
                            // uri.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(track.uri);
                            }
                            else
                            {
                                Context context = getApplicationContext();
                                Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, context, AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    
                    break;
                }

                default:
                    // Unknown groups go to the base class without counting for the analytics
                    // event.
                    return super.onContextItemSelected(item);
            }
            
            // Only play-type choices set logEvent.
            if (logEvent)
            {
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            
            return true;
        }
        
        return super.onContextItemSelected(item);
    }

    /* Toolbar Methods */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is built from the options resource, then trimmed: the share item is shown as an
        // action with its icon or removed, and the refresh item is kept only while
        // needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // refreshItem is kept for updateRefreshItem and hideRefreshProgress. If progress was
            // requested before the menu existed, startProgressWhenReady records that and the
            // progress is shown now.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                updateRefreshItem();
            }
        }
        else
        {
            // Clearing refreshItem makes later progress requests fall back to the
            // startProgressWhenReady flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // isProcessed decides whether the base class also sees the item; the shuffle cases leave
        // it false, so after changing the mode the item still goes to the base class.
        boolean isProcessed = false;
        
        switch (item.getItemId()) 
        {
            case R.id.refresh:
            {
                // Reload playlist
                savePlaybackState();
                // The scroll position and player state are saved before the playlist is expanded
                // again; expandPlaylist also shows the refresh progress until the expanded
                // broadcast arrives.
                expandPlaylist();
                
                analyticsEventName();
                getActivityTitleForAnalytics();
                isProcessed = true;
                break;
            }
            
            case R.id.goto_current_track:
            {
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                isProcessed = true;
                break;
            }
            
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            
            case R.id.repeat_mode_all:
            {
                // Repeat items only act on an existing playlist; without one they fall through to
                // the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isProcessed = true;
                }
                break;
            }
            
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isProcessed = true;
                }
                break;
            }
            
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isProcessed = true;
                }
                break;
            }
            
            case R.id.stop:
            {
                // Stop playing if audio service bound
                //
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                
                isProcessed = true;
                break;
            }
            
            case R.id.share:
            {
                String statusText;
                // The text is built in three steps of precedence: the prepared service's
                // now-playing text and current uri, else the playlist's current track through
                // describeTrack, else the app name.
                String nowPlayingText = "";
                
                // Construct a description of the currently playing track.
                // If the audio service is bound and has a track, use its
                // now-playing text. Then create an intent to share the text.
                //
                if (audioService != null && audioService.isPrepared())
                {
                    String currentText = audioService.getNowPlayingText();
                
                    // The no-track text is not shared; a real text is wrapped in the listening_to
                    // template. Example: now-playing text A and a current uri U give the template
                    // filled with A, then a space, then U.
                    if (currentText != null && currentText.length() > 0 && 
                        !currentText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, currentText);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        
                        nowPlayingText += currentItem.uri;
                    }
                }
                
                // If audio service isn't available, use the track at the
                // current playlist position, if the playlist is available.
                //
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = describeTrack(currentItem);
                }
                
                statusText = nowPlayingText;
                
                if (statusText.length() == 0)
                {
                    String appName = AppResources.getAppName(this, accentColor);
                    statusText = getString(R.string.listening_to, appName);
                }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(sendIntent);
                
                isProcessed = true;
                break;
            }

            default:
                break;
        }
        
        // An item not handled above returns whatever the base class answers.
        if (!isProcessed)
        {
            // Let super handle it.
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown, so the checked radio entries follow the modes stored
        // in preferences even after they changed through the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other value leave the off entry checked.
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * All saved state is read back in onCreate; nothing more is restored here.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    
        // A lookup still in progress is saved so onCreate can restart it after recreation.
        if (pendingItem != null)
        {
            outState.putParcelable(SAVED_STATE_PENDING_ITEM, pendingItem);
        }
        
        outState.putString(SAVED_STATE_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        
        // Save the scroll view's position if the user is showing the track info
        if (showingTrackInfo && infoView != null)
        {
            // The scroll offset is taken from the live dialog view, so the restored dialog opens
            // where the user left it.
            View view = infoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        
        // Every track info field is saved even when the dialog is closed, so the keys always exist
        // in the bundle read by onCreate.
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST_TEXT, trackShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        
        // Saving the start progress flag
        outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        // The refresh flags and the expandable flag let a recreated activity keep the refresh
        // action and its progress state when the playlist manager is still busy.
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        
        // The status text is put back into the title view by onCreate.
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        
        // onPrepareDialog runs on every showDialog, so each show refills the info view from the
        // track fields.
        if (dialogId == DIALOG_TRACK_INFO)
        {
            // Filled only while showingTrackInfo is set and infoView exists; infoView is inflated
            // by onCreateDialog for this dialog.
            if (showingTrackInfo && infoView != null)
            {
                TextView textView;
                
                textView = (TextView)infoView.findViewById(R.id.title_text);
                
                if (textView != null)
                {
                    // An empty or missing title shows a fixed placeholder string instead.
                    textView.setText((trackTitle != null && trackTitle.length() > 0) ? 
                        trackTitle : getString(R.string.track_has_no_title));
                }
                
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                textView = (TextView)infoView.findViewById(R.id.artist_text);
                
                // Each optional section, artist here and then album, year, stream status and
                // description, has a heading, a divider line and a text view; all three are shown
                // when the value is non-empty and all three hidden otherwise.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView)infoView.findViewById(R.id.album_text);
                
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView)infoView.findViewById(R.id.year_text);
                
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                
                // The stream status block is filled by setStreamInfo for live streams and is empty
                // for file tracks.
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView)infoView.findViewById(R.id.description_text);
                
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // Scroll is only restored when there is a description. The scrollTo is
                        // posted so it runs after the current dispatch, once the new text is in
                        // place.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        
        else if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the lookup for pendingItem. Live streams read their status page with
            // StreamInfoTask, asset tracks read the packaged file with AssetInfoTask, and any
            // other track reads its uri with RemoteInfoTask. Each path stores the task in infoTask
            // so cancelling the progress dialog can stop it, and each finishes by posting a
            // runnable that swaps the progress dialog for the info dialog.
            final AudioItem item = this.pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live streams: read the stream's status page unless it was already
                    // found to be bad.
                    //
                    if (hasNewHtml(item.uri))
                    {
                        this.pendingItem = item;

                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                // No metadata marks this uri as bad so the next request for the
                                // same stream skips the fetch; the dialog is shown either way.
                                if (metadata == null || metadata == StreamMetadata.empty())
                                {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, metadata);
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoTask = streamTask;
                        // The task is started with the stream uri as its only argument.
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Same bad page so show the track without stream info
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                this.pendingItem = item;

                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        // The task and pending item are cleared before posting, so a state save
                        // taking place meanwhile does not restart the finished lookup.
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            // The dialog and field changes are posted to the handler, which
                            // belongs to the main thread, whatever thread delivers the callback.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // A missing file title falls back to the playlist title; the
                                    // stream status block is cleared since file tracks have none,
                                    // and the scroll starts at the top.
                                    trackTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackArtist = artist;
                                    trackAlbum = album;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset())
                {
                    // Read the metadata from the file packaged in the assets
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    infoTask = assetTask;

                    try
                    {
                        String fileName = item.uri;
                        // A recreated activity restores this dialog before its playlist is back,
                        // so the manager's current one gives the folder then.
                        Playlist source = playlist != null ? playlist : Audio314038_PlaylistManager.getCurrentPlaylist();
                        String folder = source != null ? source.audioFolder : null;
                        // Assets are addressed relative to the playlist's audio folder. Example:
                        // folder audio and file track.mp3 give audio/track.mp3; a null or empty
                        // folder uses the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; that lands in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // On failure the info dialog still opens, with only the item's title and
                        // description, through setStreamInfo with no metadata.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setStreamInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other track reads its tags from its uri in the background.
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item so there is nothing to show.
            //
            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showingTrackInfo = false;
                    }});
            }
        }
    }
    
    @Override protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            // infoView is inflated anew whenever this dialog is created; onPrepareDialog fills it
            // and onSaveInstanceState reads its scroll offset.
            case DIALOG_TRACK_INFO:
            {
                // Inflate the info view and return the built dialog
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create();
            }
            
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Return a dialog that indicates something is happening
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task, clears pendingItem so it
                // is not saved for a restart, and removes the dialog so the next showDialog
                // creates a fresh one. With no task stored, cancelling only dismisses it and
                // pendingItem is kept.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }});
                
                return dialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Returns the analytics event category for the activity.
     */
    private static String analyticsEventName() {
        // Formats the lower-cased type into the category: Audio gives audio, so the result is
        // audio_event.
        return String.format("%s_event", "Audio".toLowerCase());
    }

    /**
     * Group ids name the context menu actions; onCreateItemContextMenu adds entries with them and
     * onContextItemSelected switches on them, so each value must stay distinct within this set.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_RESET_POSITION_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD_GROUP_ID = 19;

    // Permission request codes
    //
    private final static int SET_RINGTONE_PERMS_REQUEST_CODE = 1;
    /**
     * The request codes go to requestPermissions and are kept in pendingPermRequest;
     * onRequestPermissionsResult and the granted branch of checkPermissionThenSet map them to the
     * ringtone, notification and alarm sound types.
     */
    private final static int SET_NOTIFICATION_PERMS_REQUEST_CODE = 2;
    private final static int SET_ALARM_PERMS_REQUEST_CODE = 3;

    // Request code for the write settings screen
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, passed to the playlist manager as
     * a load age limit.
     */
    private final static long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one drops that value across
     * the next recreation.
     */
    private final static String SAVED_STATE_PENDING_ITEM = "GettingTrackInfo";
    private final static String SAVED_STATE_BAD_HTML = "LastBad7Html";
    private final static String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String SAVED_STATE_TRACK_INFO_SHOUTCAST_TEXT = "TrackInfoShoutcast";
    private final static String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String SAVED_STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's own preferences file from getPreferences: savePlaybackState writes
     * all three and refreshList reads the list index back.
     */
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";
    private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Extras read from the launching intent in onCreate on a fresh start.
     */
    private static final String SAVED_STATE_AUTOPLAY = "AutoPlayTrack";
    private static final String SAVED_STATE_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in the named preferences file returned by getPrefs, holding the shuffle and repeat
     * modes by enum name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Dialog ids for showDialog, matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Playlist file the playlist manager loads, saves and expands into.
     */
    private final static String PLAYLIST_FILE_NAME = "Audio314038_playlist.json";
    private final static String PREFERENCES_FILE_NAME = "com.example.audioplayer.AudioActivity";

    /**
     * Local broadcast actions the audio service sends; onStart registers AudioServiceReceiver for
     * all five.
     */
    private final static String ACTION_BROADCAST_STATE = "com.example.audioplayer.broadcast.STATE_CHANGED";
    private final static String ACTION_BROADCAST_POSITION = "com.example.audioplayer.broadcast.POSITION_CHANGED";
    private final static String ACTION_BROADCAST_TEXT = "com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String ACTION_BROADCAST_ERROR = "com.example.audioplayer.broadcast.ERROR";
    private final static String ACTION_BROADCAST_TRACK_CHANGED = "com.example.audioplayer.broadcast.TRACK_CHANGED";

    /**
     * Extras carried by those broadcasts: player state name, seek position, now-playing text and
     * error message.
     */
    private final static String EXTRA_BROADCAST_STATE = "com.example.audioplayer.extra.STATE";
    private final static String EXTRA_BROADCAST_POSITION = "com.example.audioplayer.extra.SEEK_POSITION";
    private final static String EXTRA_BROADCAST_TEXT = "com.example.audioplayer.extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_BROADCAST_ERROR = "com.example.audioplayer.extra.ERROR_MESSAGE";

    /**
     * Extras put on requests to the audio and cache services.
     */
    private final static String EXTRA_TRACK_INDEX = "com.example.audioplayer.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = "com.example.audioplayer.extra.PLAYER_TYPE";
    private final static String EXTRA_FROM_URI = "com.obtano.harishverma.extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY = "com.obtano.harishverma.extra.AUTOPLAY";

    /**
     * The play action is used for the delayed play request, the start action only for binding in
     * onStart, and the cache actions for starting the cache service while it is unbound.
     */
    private final static String ACTION_AUDIO_PLAY = "com.example.audioplayer.audio.action.PLAY";
    private final static String ACTION_AUDIO_START = "com.example.audioplayer.audio.action.START";
    private final static String ACTION_CACHE_DOWNLOAD = "com.obtano.harishverma.AudioCache.action.DOWNLOAD";
    private final static String ACTION_CACHE_DELETE = "com.obtano.harishverma.AudioCache.action.DELETE";

    /**
     * Results from the ringtone service, registered for in onStart.
     */
    private final static String ACTION_RINGTONE_SET = "com.example.audioplayer.SetRingtoneService.RINGTONE_SET";
    private final static String ACTION_RINGTONE_ERROR = "com.example.audioplayer.SetRingtoneService.ERROR";

    /**
     * Requests to the playlist manager service.
     */
    private final static String ACTION_PLAYLIST_LOAD = "com.obtano.harishverma.Audio314038.PlaylistManager.action.LOAD";
    private final static String ACTION_PLAYLIST_EXPAND = "com.obtano.harishverma.Audio314038.PlaylistManager.action.EXPAND";
    private final static String ACTION_PLAYLIST_SAVE = "com.obtano.harishverma.Audio314038.PlaylistManager.action.SAVE";

    /**
     * Playlist manager results, handled by PlaylistManagerReceiver.
     */
    private final static String ACTION_PLAYLIST_LOADED = "com.obtano.harishverma.Audio314038.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = "com.obtano.harishverma.Audio314038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_SAVED = "com.obtano.harishverma.Audio314038.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_EXPANDED = "com.obtano.harishverma.Audio314038.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_ERROR = "com.obtano.harishverma.Audio314038.PlaylistManager.broadcast.ERROR";

    private final static String EXTRA_PLAYLIST_FILENAME = "com.obtano.harishverma.PlaylistManager.extra.FILENAME";

    // Private Inner Class Variables
    private CacheSyncTask cacheTask;
    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop removes them,
     * so broadcasts only update this activity while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered, which onStart uses to avoid registering
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist broadcast receiver. Handles the action from the
    // playlist manager when a playlist has been loaded, expanded,
    // or saved.
    //
    private PlaylistManagerReceiver playlistReceiver;

    // Keep track of when connection to audio service has been established
    private boolean serviceBound = false;

    // Keep track of when connection to audio cache service has been established
    private boolean cacheBound;

    private CacheWaiter cacheWaiter;

    // Set when a bind to the audio service has been requested, to prevent
    // binding more than one time.
    private boolean bindRequested = false;

    /**
     * Reloaded from the podcast preferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    // Private UI elements
    private TextView titleView;
    /**
     * Cached view lookups; progressBar and titleView are cleared in onStop and looked up again
     * when next needed.
     */
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Content of the track info dialog, inflated in onCreateDialog.
     */
    private View infoView;

    // 'Sticky' track info variables (to persist across rotation)
    boolean showingTrackInfo;
    /**
     * Track whose info lookup was requested; non-null from the context menu choice until the
     * lookup ends or is cancelled, and saved across recreation.
     */
    AudioItem pendingItem;

    /**
     * The running lookup, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Uri of the last live stream whose status page gave no metadata, compared by hasNewHtml.
     * Declared volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Values shown by the info dialog; set when a lookup ends and saved and restored with the
     * instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackShoutcast;
    String trackDescription;
    String trackYear;
    /**
     * Vertical scroll of the info dialog, restored by a posted scrollTo and reset to 0 for every
     * new lookup.
     */
    int trackInfoScrollY;

    /**
     * Set in onCreate before anything reads them.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView playlistView;

    /**
     * May be replaced by the audio service's instance when it has the same id, and by the playlist
     * manager's instance after a load or expand.
     */
    private Playlist playlist;
    /**
     * True when the tracks must be expanded by the playlist manager instead of built from
     * resources directly; it decides whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;

    private AudioCacheService cacheService;
    private AudioService audioService;

    // Auto-play variables
    private boolean autoPlayPending;
    /**
     * Track index to play on launch, -1 for none; taken by whichever of refreshList and
     * onServiceConnected first has both a playlist and the service, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    // Refresh action progress
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction keeps the refresh menu item; startProgressWhenReady records a progress
     * request made before that item existed.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item while the menu holds it, null otherwise.
     */
    private MenuItem refreshItem;

    /**
     * Shared by all instances because it is static.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private int barColor;
    /**
     * -1 means not resolved yet; onCreate reads the app's accent colour then.
     */
    int accentColor = -1;
    /**
     * Tints for enabled and idle controls; applyThemeColors replaces both from the theme or the
     * toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Toast for user notification
    private Toast toast = null;

    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * The sound request and row waiting on a permission, -1 when none; every path that ends the
     * request resets both.
     */
    private int pendingPermRequest = -1;
    private int pendingPermItem = -1;

    /**
     * Feature flags for the context menu entries and the share menu item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by each blinkTimer tick.
     */
    private boolean blinkVisible = false;

    // Set while the activity instance is retained across a configuration change
    private boolean retainingInstance;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Last text passed to setTrackTitle, saved so a recreated activity shows it again.
     */
    String statusText;
    
    private boolean canWriteSettings()
    {
        // WRITE_SETTINGS became a special grant checked at run time in Android M; on earlier
        // versions a declared permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Builds the title, then artist, album and year in parentheses separated by commas, then the
     * uri after a space, and wraps the result in the listening_to template. Example: title T,
     * artist A, no album, year Y and a uri U give T (A, Y) U. Without any of artist, album or year
     * the title stands alone. An item with no title uses its uri alone, and a null item gives an
     * empty text inside the template.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";

        if (item != null && item.title != null && item.title.length() > 0)
        {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean isArtistValid = artist != null && artist.length() > 0;
            boolean isAlbumValid = album != null && album.length() > 0;
            boolean isYearValid = year != null && year.length() > 0;

            if (isArtistValid || isAlbumValid || isYearValid)
            {
                trackDescription = title + " (";

                if (isArtistValid)
                {
                    trackDescription += artist;

                    if (isAlbumValid)
                    {
                        trackDescription += ", " + album;
                    }

                    if (isYearValid)
                    {
                        trackDescription += ", " + year;
                    }
                }
                else if (isAlbumValid)
                {
                    trackDescription += album;

                    if (isYearValid)
                    {
                        trackDescription += ", " + year;
                    }
                }
                else if (isYearValid)
                {
                    trackDescription += year;
                }

                trackDescription += ")";
            }
            else
            {
                trackDescription = title;
            }

            // hasUrl decides whether the uri is appended; an item without a title still uses a
            // non-empty uri as its whole description below.
            if (item.hasUrl())
            {
                if (trackDescription.length() > 0)
                {
                    trackDescription += " ";
                }

                trackDescription += item.uri;
            }
        }
        else if (item != null)
        {
            if (item.uri != null && item.uri.length() > 0)
            {
                trackDescription = item.uri;
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    private boolean hasNewHtml(String url)
    {
        // A null uri returns false, so a live item without a uri is never fetched.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean isGsmPhone()
    {
        // True when the device has no telephony manager or reports any phone type other than NONE;
        // devices without a phone radio report NONE and get false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Publishes a new playlist shell with the storage key, modes and owner set but no tracks
     * loaded through loadTracks, then asks the playlist manager to expand the four track resource
     * arrays into it and save it to the playlist file. The result arrives as the expanded
     * broadcast; the refresh progress stays up until then.
     */
    private void expandPlaylist()
    {
        // Expand the playlist; the playlist receiver continues when it's done.
        //
        Intent expandPlaylistIntent = new Intent(ACTION_PLAYLIST_EXPAND,
            null, getApplicationContext(), Audio314038_PlaylistManager.class);
        
        Playlist.Builder builder = new Playlist.Builder(this);
        // The storage key must stay equal to the one used in onCreate, which builds the same
        // playlist directly.
        builder.storageKey = "Audio314038/playlist_794375_702461_314038";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        // The playlist is published before the request is started so the manager finds it as the
        // current playlist.
        Audio314038_PlaylistManager.setCurrentPlaylist(builder.build());
        
        expandPlaylistIntent.putExtra("com.obtano.harishverma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314038_track_files);
        expandPlaylistIntent.putExtra("com.obtano.harishverma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314038_track_titles);
        expandPlaylistIntent.putExtra("com.obtano.harishverma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314038_track_descriptions);
        expandPlaylistIntent.putExtra("com.obtano.harishverma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314038_track_types);
        expandPlaylistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        expandPlaylistIntent.putExtra("com.obtano.harishverma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        updateRefreshItem();
    }

    /** UI methods */

    private void applyThemeColors(int color)
    {
        // -1 means no colour was supplied: the text colour of the toolbar theme is used, and if
        // that theme attribute is missing activeColor keeps its previous value.
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, themeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // The idle tint starts equal to the active one and is replaced by the theme's secondary
        // text colour when the toolbar theme resolves.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeId), activeColor);
        }

        ImageView icon;
        TextView text;

        // Play, pause, previous, next, the title and both time labels take the active tint; the
        // shuffle and repeat indicators take the idle tint until updateShuffleIndicator and
        // updateRepeatIndicator set them from the modes.
        icon = (ImageView)findViewById(R.id.play);

        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);

        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.track_title);

        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);

        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        icon = (ImageView)findViewById(R.id.prev);

        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);

        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);

        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);

        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Records the request first so any later step, the rationale dialog,
     * onRequestPermissionsResult or onActivityResult, knows which sound to set for which row. With
     * storage permission already granted the sound is set at once and the record cleared;
     * otherwise the permission is requested, after a rationale dialog when the system asks for
     * one.
     */
    private void checkPermissionThenSet(int requestCode, int itemIndex)
    {
        pendingPermRequest = requestCode;
        pendingPermItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored request code is passed on so
                                // onRequestPermissionsResult picks the same sound type.
                                ActivityCompat.requestPermissions(Audio314038.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining or cancelling drops the pending request.
                                pendingPermRequest = -1;
                                pendingPermItem = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermRequest = -1;
                        pendingPermItem = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation is required, simply request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // The permission has already been granted.
            switch (requestCode)
            {
                case SET_RINGTONE_PERMS_REQUEST_CODE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_PERMS_REQUEST_CODE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_PERMS_REQUEST_CODE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermRequest = -1;
            pendingPermItem = -1;
        }
    }

    /**
     * Asks the user to open the system screen that grants this app write access to settings. The
     * request is stored first; onActivityResult checks the grant when the user comes back and
     * continues with checkPermissionThenSet.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingPermRequest = requestCode;
        pendingPermItem = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app alone.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermRequest = -1;
                        pendingPermItem = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingPermRequest = -1;
                pendingPermItem = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            // Collapsing the action view ends the progress shown by updateRefreshItem; the flag is
            // cleared so a newly built menu does not show it again.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        
        startProgressWhenReady = false;
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age.
     * onCreate passes one day normally and 0 when a track info dialog or lookup is being restored;
     * onRestart passes one day. The reply is the loaded or not-loaded broadcast, and not-loaded
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long expiryTimeMilliSeconds)
    {
        // Launch loading the current playlist
        //
        Intent loadPlaylistIntent = new Intent(ACTION_PLAYLIST_LOAD,
            null, this, Audio314038_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        loadPlaylistIntent.putExtra("com.obtano.harishverma.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMilliSeconds);
        startService(loadPlaylistIntent);
    }
    
    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException, and the callers shown pass only the three ringtone types.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label = null;
        
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return label;
    }
    
    private void refreshList()
    {
        if (playlistView == null)
        {
            return;
        }
        
        // Attach an adapter to the recycler
        //
        if (playlistView.getAdapter() == null)
        {
            // The adapter is created once with this activity as its selection and context-menu
            // listener; later calls only hand it the current playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314038);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
    
        // Get the shared preferences and restore scroll position
        //
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // Scrolls back to the first fully visible row stored by savePlaybackState, or to the
            // top when none was saved.
            int listIndex = settings.getInt(SAVED_STATE_LIST_INDEX, 0);
            
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null)
        {
            // An auto-play request is only carried out when the service is stopped or paused on
            // another playlist, so a track of this list that is playing or paused is not
            // restarted; the request is cleared either way. Example: autoPlayTrack 2 while the
            // service is paused on this playlist plays nothing and resets autoPlayTrack to -1.
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistLive = this.playlist.hasSameId(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistLive))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                // A pending auto-play without a track index starts from the first row under the
                // same rule.
                boolean isPlaylistLive = this.playlist.hasSameId(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistLive))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    private void savePlaylist()
    {
        // Launch saving the current playlist
        //
        Intent savePlaylistIntent = new Intent(ACTION_PLAYLIST_SAVE, 
            null, this, Audio314038_PlaylistManager.class);
        savePlaylistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        // The playlist is published before the request starts so the manager saves this instance.
        Audio314038_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void savePlaybackState()
    {
        int itemIndex = 0;
        
        if (layoutManager != null)
        {
            // The first fully visible row is the one saved; NO_POSITION, as with an empty list,
            // becomes 0.
            itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION)
            {
                itemIndex = 0;
            }
            
            SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
            if (options != null)
            {
                SharedPreferences.Editor editor = options.edit();
                if (editor != null)
                {
                    editor.putInt(SAVED_STATE_LIST_INDEX, itemIndex);
                    
                    // Also store the state of the playlist
                    if (playlist != null)
                    {
                        // The player state is stored by enum name alongside the current index, -1
                        // when there is none.
                        editor.putString(SAVED_STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    
                    // commit writes synchronously and returns only after the values are stored.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows a dialog with the given message, using the listener for its buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // a back press or outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    
    private void showToast(String message)
    {
        // Null or empty messages are ignored, which lets callers pass null to skip the toast.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the track info fields from the item and its stream metadata, if any.
     */
    private void setStreamInfo(AudioItem item, StreamMetadata metadata)
    {
        // With metadata, the title gains the current song after a blank line and the status block
        // lists online state, current and unique listeners, peak, maximum and bitrate, one per
        // line. Without it the plain title is used and the block is empty. Artist, album and year
        // are always cleared and the description comes from the item.
        String shoutcastText;

        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            trackTitle = metadata.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

            // A non-zero status reads as online, zero as offline.
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else // No data
        {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }
    
    /**
     * Called when the stream lookup ends; clears the task and pending item at once and posts the
     * dialog swap to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }});
        }
    }

    // The helper classes Audio3140xx{ErrorTask,RefreshTask,TrackInfoListener,LoadListener} are a
    // second form of the track-info lookup; these four are the steps of the inline code they use.

    /** Ends the lookup, as the listeners do: no task to cancel, nothing to resume. */
    static void finishTrackInfoRequest(Audio314038 activity)
    {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /** A new info dialog starts scrolled to the top. */
    static void prepareTrackInfoDialog(Audio314038 activity)
    {
        // Zero is read by the posted scrollTo in onPrepareDialog, so the new dialog opens at the
        // top.
        activity.trackInfoScrollY = 0;
    }

    /** The fields hold the new info: the info dialog is to be shown (and restored) with them. */
    static void updateTrackInfo(Audio314038 activity)
    {
        // onPrepareDialog fills the info view only while this flag is set, and it is saved with
        // the instance state.
        activity.showingTrackInfo = true;
    }

    /** A status page was read (empty or null: the uri is marked bad); shows the stream's info. */
    static void onTrackDataLoaded(Audio314038 activity, AudioItem item, StreamMetadata metadata)
    {
        if (metadata == null || metadata == StreamMetadata.empty())
        {
            activity.lastBadHtml = item.uri;
        }

        activity.showTrackInfo(item, metadata);
    }

    /**
     * Makes the given playlist the audio service's playlist, keeping the
     * service's current track when both playlists are the same.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing when the service is unbound or the new playlist is null. When the service
        // has no playlist the new one is simply handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // The callers shown assign the field before calling, so this compares the
                // service's playlist with the new one. A playlist with a different id is left
                // playing untouched and the method returns early.
                if (!servicePlaylist.equalsPlaylist(this.playlist))
                {
                    if (!servicePlaylist.hasSameId(newPlaylist))
                    {
                        return;
                    }

                    // Keeps the service's position: its current index is used when it still points
                    // at the service's current item; otherwise the item is searched in the new
                    // playlist, first by item and then by uri. Example: a service index of -1 with
                    // current item X at position 5 of the new list makes 5 the new list's current
                    // index.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found, -1, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's player state before it becomes the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Checks whether the cached file with the given name exists.
     */
    private boolean isCachedFileValid(String fileName)
    {
        // Returns false without touching the disk when the cache service is unbound or the name is
        // null or empty.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Returns a title for the activity that can be used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio314038_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the theme helper reports the material theme for this
        // activity.
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        
        if (preferences != null)
        {
            // The stored name is turned back into the enum, with SEQUENTIAL as the default when
            // nothing was saved; Enum.valueOf throws IllegalArgumentException for a name that
            // matches no constant. The playlist and service fallbacks below only apply when no
            // preferences object is returned.
            String modeString = preferences.getString(PREF_PLAYLIST_MODE, 
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        
        // If there is no saved shuffle mode, use the playlist's
        // or the audio service's.
        //
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            // If the mode is STILL unknown, the default is sequential (no shuffle)
            //
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        
        if (preferences != null)
        {
            // Same scheme as the shuffle mode, with OFF as the default when nothing was saved.
            String modeString = preferences.getString(PREF_REPEAT_MODE, 
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        
        // If there is no saved repeat mode, use the playlist's
        // or the audio service's.
        //
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }
        
        return mode;
    }
    
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named file, while the scroll index and player
        // state go to the activity's own file from getPreferences.
        return getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }
    
    private boolean isPlayingThisPlaylist()
    {
        // Compares playlist ids, not instances, so a reloaded or service-held copy of this
        // playlist still counts.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }
    
    /**
     * Makes the row current, then asks the service to play it. The current index changes even when
     * the row has no item or the service is unbound, in which case nothing plays.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // playlistView is set in onCreate; the item comes from the adapter, which holds the same
        // playlist after refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);
            
            // Force the title view to be looked up again
            //
            titleView = null;
            
            // Clearing titleView above makes setupSeekBar write the new now-playing text into a
            // freshly looked-up view. Without a binding the play intent is also used to bind, and
            // onServiceConnected then sets the seek bar up.
            if (!serviceBound) 
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } 
            else 
            {
                setupSeekBar();
            }
        }
    }
    
    private void updateRefreshItem()
    {
        // Show the refresh progress. If the refresh action item is
        // not available yet, set the start progress flag instead.
        //
        boolean startProgress;
    
        // With the menu item present its action view is expanded now; otherwise the request is
        // remembered and onCreateOptionsMenu shows it once the item exists.
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else
        {
            startProgress = true;
        }
        
        startProgressWhenReady = startProgress;
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playback of another playlist counts as not playing, so this screen then shows play and
        // hides pause; exactly one of the two buttons is visible when both are found.
        if (isPlaying && isPlayingThisPlaylist())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void setCurrentTimeText(String text)
    {
        // The view is looked up once and cached; onStop does not clear this one.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * enum name in preferences and shows the message; a null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Update audio service and the playlist itself
        //
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        
        // Save the repeat mode to preferences
        SharedPreferences preferences = getPrefs();
        
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
            
        // Show message if provided
        showToast(message);
    }
    
    /**
     * The local playlist is reshuffled when shuffle is turned on. The service's playlist gets the
     * same mode and its own shuffle only when it is a different instance, so a shared instance is
     * not shuffled twice. The mode is then shown and stored by enum name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Update playlist if you can
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        // Update audio service's playlist, if available
        //
        Playlist pl = null;
        
        if (audioService != null)
        {
            pl = audioService.getPlaylist();
        }
        
        if (pl != null)
        {
            pl.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameList = playlist != null ? pl.isSameInstance(playlist) : false;
                
                if (!sameList)
                {
                    pl.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        
        // Save the shuffle mode to preferences
        SharedPreferences preferences = getPrefs();
        
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        
        showToast(message);
    }
    
    /**
     * Looks the seek bar up anew on each call. It is disabled while the service is unbound or
     * plays another playlist. For a prepared track the bar takes the service's duration as maximum
     * and its position as progress, the time labels show both with 0:00 for an unknown value of
     * -1, and progressUpdater starts when playing.
     */
    private void setupSeekBar()
    {
        progressBar = (SeekBar)findViewById(R.id.seekbar);

        if (progressBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                progressBar.setEnabled(false);
                return;
            }

            progressBar.setEnabled(true);
        }
        else
        {
            return;
        }
        
        // Set max and current position, start handler if playing
        //
        if (audioService.isPrepared())
        {
            progressBar.setMax(audioService.getDuration());
            
            if (titleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            
            int startPos = audioService.getPosition();
            String playTime;
            
            // -1 means the service has no position; the bar and label then show the start.
            if (startPos != -1)
            {
                progressBar.setProgress(startPos);
                playTime = TimeFormat.format(startPos);
            }
            else
            {
                progressBar.setProgress(0);
                playTime = "0:00";
            }
            
            setCurrentTimeText(playTime);

            int totalTime = audioService.getDuration();

            if (totalTime != -1)
            {
                playTime = TimeFormat.format(totalTime);
            }
            else
            {
                playTime = "0:00";
            }
            
            setTotalTimeText(playTime);
            
            if (audioService.isPlaying())
            {
                // progressUpdater reposts itself every second while the service keeps playing.
                progressBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            progressBar.setProgress(0);
        }
        
        // Seek the media player when user moves the progress control
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only changes made by the user seek, and only when the service plays this playlist;
            // the time label follows the thumb in either case once the service is bound.
            @Override
            public void onProgressChanged(SeekBar sBar, int pos, boolean fromUser) {
                if (fromUser && audioService != null)
                {
                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(pos);
                    }
                    
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar sBar) {
                
            }
            @Override
            public void onStopTrackingTouch(SeekBar sBar) {
            
            }
        });

        // The buttons follow the service's playing state as judged for this playlist by
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
    }
    
    private void setTrackTitle(String text)
    {
        // statusText is kept even when the view is missing, so onSaveInstanceState can still save
        // it.
        statusText = text;
        
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    
    /**
     * Checks in order that external storage is mounted, that the playlist and the row's item
     * exist, that the item is not a live stream and, for the ringtone type, that isGsmPhone holds;
     * each failure shows a toast. A track passing all checks is sent with the playlist's audio
     * folder and the type to SetRingtoneService, which reports through the ringtone broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        String ringtoneName;
        
        // Make sure the media is in a good state for modification
        //
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) 
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            
            AudioItem item = null;
            
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }
            
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            
            if (item.type.isLiveStream())
            {
                ringtoneName = getRingtoneTypeLabel(ringtoneType);
                String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            
            if (!isGsmPhone())
            {
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
            }
            
            Intent intent = new Intent(this, SetRingtoneService.class);
            
            intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else
        {
            ringtoneName = getRingtoneTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void updateIndicators()
    {
        // Both indicators are drawn from the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also makes the time label visible again so it does not stay hidden after the
        // last blink.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and the current time back to the start, looking the bar up if onStop
     * dropped it.
     */
    private void resetProgress()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /** Called when this activity first starts or re-starts after being destroyed */
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    {
        // Order matters: the broadcast manager is needed before onStart registers receivers, the
        // control views must exist before listeners are attached, and the recycler with its layout
        // manager must be set before refreshList uses them.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio314038_activity_title);

        // The music controls are inflated from a stub; if inflation gives no view the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);

            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size, which saves layout passes on updates.
        playlistView.setHasFixedSize(true);

        // Use a linear layout
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The accent colour is resolved once; it is used when the app name fills the share text.
        if (accentColor == -1)
        {
            accentColor = AppResources.getAccentColor(this);
        }

        // Restore saved variables
        boolean startLoadingSoon = false;

        // The track info fields, the status text and the refresh flags come back from the bundle.
        // startLoadingSoon becomes true when the info dialog was open or a lookup was pending, and
        // makes the playlist load below pass a maximum age of 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            startLoadingSoon = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVED_STATE_PENDING_ITEM);

            if (pendingItem != null)
            {
                startLoadingSoon = true;
            }

            trackTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST_TEXT);
            trackDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
        }
        
        // If there is an intent forcing auto play of an item, remember the track. A recreated
        // activity has already had it.
        //
        Intent intent = getIntent();

        // Only a fresh start reads the auto-play extra, so a recreated activity does not play the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(SAVED_STATE_AUTOPLAY, -1);
            intent.getBooleanExtra(SAVED_STATE_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // Expand playlist now or later?
        //
        if (!Audio314038_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable tracks are loaded from the saved playlist file through the manager;
            // others are built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio314038_track_types,
                R.array.Audio314038_track_files);

            if (playlistExpandable)
            {
                // Need to expand the playlist so set the flags and load it.
                //
                needRefreshAction = true;

                long expirationTime = (!showingTrackInfo && !startLoadingSoon) ? ONE_DAY_MILLISECS : 0L;
                loadPlaylist(expirationTime);
            }
            else
            {
                // Built directly from the four track resource arrays with the same storage key,
                // expand mode, modes and owner as expandPlaylist uses, then shown; auto-play waits
                // for the service connection because the service is not bound yet.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storageKey = "Audio314038/playlist_794375_702461_314038";
                Playlist.Builder trackBuilder = builder.loadTracks(this, R.array.Audio314038_track_files,
                        R.array.Audio314038_track_titles,
                        R.array.Audio314038_track_descriptions,
                        R.array.Audio314038_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerName = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else
        {
            // A fresh start while the manager is busy works the flags out here; a recreated
            // activity keeps the restored ones.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio314038_track_types,
                    R.array.Audio314038_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh progress, or defers it until the menu
            // exists.
            if (Audio314038_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }
        
        // Set the control stream so we can change the volume using the hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the content ad layout; onDelayedAdLoad repeats this.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Theme colours apply first; onToolbarSwatchReady may replace them.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: with the grant now present the stored request
        // continues with the storage permission check; otherwise it is dropped. The base class
        // still sees every result.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermRequest != -1 && pendingPermItem != -1)
                {
                    checkPermissionThenSet(pendingPermRequest, pendingPermItem);
                }
            }
            else
            {
                pendingPermRequest = -1;
                pendingPermItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override protected void onStart()
    {
        // Binding happens here and unbinding in onStop, so the activity only holds the services
        // while started.
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // bindRequested stops a second bind while the first connection is pending; playTrack sets
        // it too when it binds.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // The cache service is bound on each start while it is not bound; its connection runs
            // CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers listen on the local broadcast manager with the default category, and
        // are created only when null, which onStop restores.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_BROADCAST_STATE);
            filter.addAction(ACTION_BROADCAST_TEXT);
            filter.addAction(ACTION_BROADCAST_POSITION);
            filter.addAction(ACTION_BROADCAST_TRACK_CHANGED);
            filter.addAction(ACTION_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service reference yet the bar is disabled; onServiceConnected sets it up again.
        setupSeekBar();
    }

    @Override protected void onRestart()
    {
        super.onRestart();

        // After coming back, an expandable playlist is refreshed by the manager's last status:
        // EXPANDED expands again and SAVED reloads the file with a one-day age; other states do
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio314038_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the scroll row and player state current for refreshList and
        // the next launch.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override protected void onStop() 
    {
        super.onStop();
        
        // Save the current playlist in the background
        if (playlistExpandable && !Audio314038_PlaylistManager.isSavingOrExpanding(this))
        {
            // The playlist is saved in the background only when the manager is not already saving
            // or expanding, so requests do not overlap.
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // Cancelling with interrupt ends the sync pass between tracks; its results no longer
            // reach the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; audioService itself is kept
        // until onDestroy.
        if (serviceBound)
        {
            // Unbind service if it was bound
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are removed so a stopped activity no longer reacts to broadcasts; setting them
        // to null lets onStart register new ones.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Get rid of UI element references
        //
        titleView = null;
        // Dropping the view references makes the next use look them up again.
        progressBar = null;
        hideRefreshProgress();
    }

    @Override protected void onDestroy()
    {
        // A lookup still running is cancelled; any bundle for a recreation was already written by
        // onSaveInstanceState, so clearing pendingItem does not lose it.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
            
        pendingItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks this instance as carried across a configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch: the controls bar keeps its background and only the text colour is
        // applied.
        if (swatchColor != -1)
        {
            barColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(barColor);
            }
        }

        // applyThemeColors with -1 falls back to the theme's toolbar text colour.
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatView != null)
        {
            int tintColor;

            // OFF shows the plain repeat icon with the idle tint, ONE_TRACK the repeat-one icon
            // with the active tint, and ALL_TRACKS the plain icon with the active tint, since the
            // final setColorFilter replaces the primary-colour filter.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                }
                
                case ONE_TRACK:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                }
                
                case ALL_TRACKS:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                }

                default:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffleView != null)
        {
            int tintColor;

            // SHUFFLE keeps the current drawable and only takes the active tint; SEQUENTIAL sets
            // the shuffle icon with the idle tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    tintColor = activeColor;
                    break;
                }

                default:
                {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Empty, so the base class implementation is not called.
     */
    @Override protected void onUserLeaveHint()
    {
    }
    
    // Blinks the current time while playback is paused
    ProgressBlinker blinkTimer = new ProgressBlinker(new Runnable() 
    {
        @Override
        public void run() 
        {
            // Each tick flips the current time label between visible and invisible; nothing
            // happens before the label has been looked up.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    // Updates seek bar handler
    private Runnable progressUpdater = new Runnable() { @Override public void run()
    {
        // Runs on the seek bar's message queue. A position of -1 goes to the bar as is, which
        // ProgressBar clamps to 0, and the label shows 0:00.
        if (audioService != null)
        {
            if (progressBar != null)
            {
                int pos = audioService.getPosition();
                
                if (pos != -1)
                {
                    progressBar.setProgress(pos);
                    
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    progressBar.setProgress(pos);
                    
                    setCurrentTimeText("0:00");
                }
                
                // Check if still playing, if so, reset progress handler
                if (audioService.isPlaying())
                {
                    // The runnable reposts itself only while the service is playing, so pausing or
                    // stopping ends the updates.
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }};
    
    // Connection to the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the running service, which is read here and kept
            // until onDestroy.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            
            serviceBound = true;
            
            // Set up the seek bar from the audio service's state
            // 
            setupSeekBar();
            
            // If the audio service is paused then the blink timer should be started
            //
            if (audioService.getState() == AudioService.State.Paused)
            {
                // A service found paused starts the blinking time at once.
                startBlinking();
            }

            // If the service has no playlist, give it this one. If it has the
            // same playlist, use the service's copy.
            //
            if (playlist != null && audioService != null)
            {
                // An empty or missing service playlist receives this one. A service playlist with
                // the same id replaces the local one, so the activity, adapter and service share
                // one instance with its current index and state.
                Playlist serviceList = audioService.getPlaylist();
                
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.hasSameId(serviceList))
                {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
                
                // Unlike refreshList, auto-play here plays regardless of what the service is
                // doing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            updateIndicators();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is selected, then mergeAndDelete is called with this
            // activity's cache file name, and only after both does the sync pass start.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            
            cacheBound = true;
            
            // Setup the stream cache
            cacheService.selectCache("audio_cache.dat");
            
            cacheService.mergeAndDelete("Audio314038_cache.dat");

            // A new sync task is created for each connection and given the activity before
            // execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio314038.this;
            cacheTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags change; cacheService keeps its last reference.
            cacheBound = false;
            cacheWaiter = null;
        }
    };
    
    /** 
     * The onItemSelected() method is called when an item in the list is selected
     */
    @Override public void onItemSelected(int position) 
    {
        // Row selections play the track; negative positions are ignored.
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
        
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only the first result is checked because a single permission is requested. The pending
        // record is cleared afterwards for every code, including ones passed to the base class.
        switch (requestCode) {
            case SET_RINGTONE_PERMS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_PERMS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_PERMS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingPermItem = -1;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's replies while the activity is started.
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                // Set the loaded playlist, the adapter, and anything else that needs
                // it, and hand it to the audio service when it has the same playlist.
                //
                boolean isPlaylistLive = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                
                // isPlaylistLive is taken above from the old playlist, before the field is
                // replaced: the service counts as live with no playlist or one with the old
                // playlist's id. The stored modes then override whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio314038_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position and state are carried into the loaded playlist before
                    // the list shows it.
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                
                    updateIndicators();
                    
                    // The loaded playlist is saved straight back to the playlist file.
                    savePlaylist();
                    
                    if (isPlaylistLive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    
                    setupSeekBar();

                    // A service paused on this playlist starts the blinking time.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                // A playlist that could not be loaded is built from the resources by expansion
                // instead.
                expandPlaylist();
            }

            else if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                // Set the expanded playlist, the adapter, and anything else that
                // needs it.
                //
                boolean isPlaylistLive = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Same steps as a load, without saving, since expandPlaylist asks the manager to
                // save after expanding; the refresh progress is hidden whether or not a playlist
                // was returned.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio314038_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    if (isPlaylistLive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            }

            else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action))
            {
                // The status name must match a PlaylistStatus constant, or valueOf throws. Only an
                // expansion error changes the screen, by hiding the refresh progress.
                String statusString = intent.getStringExtra("com.obtano.harishverma.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is unbound or plays another playlist, so
            // another list's playback never changes this screen.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if (ACTION_BROADCAST_STATE.equals(action))
            {
                String playerState = intent.getStringExtra(EXTRA_BROADCAST_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra is turned into the service's State enum; the branches set
                // buttons, progress, blinking and title for each state.
                switch (AudioService.State.valueOf(playerState))
                {
                    case Preparing:
                    {
                        // Preparing shows pause, stops blinking and resets progress before the
                        // track starts.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        
                        break;
                    }

                    case Stopped:
                    {
                        // Stopped resets progress and buttons and clears the title, unless it
                        // already shows the no-track text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        
                        // Only clear the status text if it isn't already equal to
                        // the no track message.
                        //
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        
                        break;
                    }
                    
                    case Playing:
                    {
                        // Playing sets the seek bar up again, which also starts progressUpdater.
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }
                    
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        
                        break;
                    }

                    default:
                        break;
                }
                
                // Every state change rebinds the rows so the playing row shows the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            
            else if (ACTION_BROADCAST_POSITION.equals(action))
            {
                if (progressBar != null)
                {
                    // Seek positions go to the bar and label only while the bar reference exists.
                    int seekPos = intent.getIntExtra(EXTRA_BROADCAST_POSITION, 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            }
            
            else if (ACTION_BROADCAST_TEXT.equals(action))
            {
                //
                // This is the now-playing text broadcast by the audioService. If there
                // is no now-playing text then use a "No Track" message.
                //
                String nowPlayingText = intent.getStringExtra(EXTRA_BROADCAST_TEXT);
                
                // Example: an empty text shows the no-track string; a non-empty text while the
                // service is stopped and the title is not already the no-track string clears the
                // title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                
                // If the player is stopped and the current status isn't the
                // no track message, then clear the status text.
                //
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && 
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                
                setTrackTitle(nowPlayingText);
            }
            
            else if (!ACTION_BROADCAST_TRACK_CHANGED.equals(action) && ACTION_BROADCAST_ERROR.equals(action))
            {
                // Error messages from the service replace the title text, which also goes into
                // statusText.
                String message = intent.getStringExtra(EXTRA_BROADCAST_ERROR);
                
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
}
