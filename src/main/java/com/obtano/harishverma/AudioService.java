/*
 * Owns one MediaPlayer at a time and the playlist it plays from. Every track start goes through
 * play, which replaces the player, announces the change and prepares asynchronously. onPrepared
 * then takes audio focus and starts playback. Finished tracks and NEXT move on through advance,
 * and failures go through onPlaybackFailed's retry count. A request for a playlist the service
 * does not hold waits in the pending fields until a playlist manager calls onPlaylistLoaded, which
 * reaches this service through the static instance on the main thread.
 */
package com.obtano.harishverma;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: a started and bound service that plays the tracks of a Playlist with
 * MediaPlayer. It takes the play, pause, stop, previous and next intents the screen sends,
 * advances through the playlist by its shuffle order and repeat mode when a track ends, and
 * reports its state, the now-playing text, seeks, track changes and errors as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
    AudioManager.OnAudioFocusChangeListener
{
    /** The player's states; their names travel in the STATE extra. */
    public enum State
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.example.audioplayer.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.audioplayer.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.audioplayer.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.example.audioplayer.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.example.audioplayer.audio.action.NEXT";

    private static final String BROADCAST_STATE = "com.example.audioplayer.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION = "com.example.audioplayer.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TEXT = "com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.example.audioplayer.broadcast.ERROR";
    private static final String BROADCAST_TRACK_CHANGED = "com.example.audioplayer.broadcast.TRACK_CHANGED";

    private static final String EXTRA_STATE = "com.example.audioplayer.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.example.audioplayer.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.audioplayer.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.audioplayer.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.example.audioplayer.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.example.audioplayer.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT";

    /** The cache whose downloaded files are played in place of their remote uri. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /** How often a failing track is started again before the error is reported. */
    static final int MAX_RETRIES = 2;

    /** The running instance, which the playlist managers' static calls reach. */
    private static AudioService instance;

    /** Retries of the current track since the last play request; the screen zeroes it. */
    public int retryCount;

    /** Set while playback is paused for a passing loss of audio focus, to resume on regaining it. */
    private boolean autoResume;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Stays false from play until onPrepared and is reset by releasePlayer; getDuration,
     * getPosition and seekTo check it because the player cannot answer before preparation.
     */
    private boolean prepared;
    private State state = State.Stopped;

    /** A play request waiting for the playlist with this id to be loaded. */
    private String pendingPlaylistId;
    /**
     * pendingIndex and pendingTitle belong to the request parked under pendingPlaylistId and are
     * read by onLoaded.
     */
    private int pendingIndex;
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Lets the static onPlaylistLoaded and onPlaylistExpanded reach this service.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        audioManager.abandonAudioFocus(this);

        // Cleared only while it still points at this service, so an instance created in the
        // meantime is not lost.
        if (instance == this)
        {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action))
        {
            onPlayRequest(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action) && playlist != null)
        {
            // Before the first track (with no repeat) there is nothing to go back to.
            int index = playlist.previous();

            if (index != -1)
            {
                play(index);
            }
        }
        else if (ACTION_NEXT.equals(action) && playlist != null)
        {
            // NEXT passes MANUAL where a finished track passes AUTOMATIC; with nothing next,
            // advance stops playback.
            advance(Playlist.AdvanceReason.MANUAL);
        }

        return START_NOT_STICKY;
    }

    /**
     * A play request names a track of the service's playlist, or of a saved playlist given by
     * id: then, unless the service holds that playlist, the request waits while the intent's
     * load intent has the playlist manager load it (see onPlaylistLoaded).
     */
    private void onPlayRequest(Intent intent)
    {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without a TRACK_INDEX extra, the request means the current track, or index 0 when no
        // playlist is loaded yet.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);

        // A request is parked only when it gives a playlist id that differs from the one held. A
        // later parked request replaces an earlier one, since there is only one set of pending
        // fields.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);

            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            try
            {
                // The manager that loads the list answers through onPlaylistLoaded; until then
                // nothing plays.
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // The parked request is dropped, so a late load of that playlist starts nothing.
                // The error names the requested title, or the playlist id when no title was given.
                pendingPlaylistId = null;
                reportError(getString(R.string.audio_service_error, pendingTitle != null ? pendingTitle : playlistId));
            }

            return;
        }

        // With no current track, play starts the first one in play order.
        if (index == -1 && playlist != null)
        {
            // When the request or the playlist gives -1, next(MANUAL) picks the track to start,
            // and a further -1 makes play stop.
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }

        // Play on the current track of a paused player resumes it where it stopped.
        if (state == State.Paused && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index)))
        {
            // The paused track counts as the same when uri, type and title match, so a rebuilt
            // entry for it still resumes instead of restarting.
            resume();
        }
        else
        {
            play(index);
        }
    }

    /** Starts the track at the index of the playlist from its beginning. */
    private void play(int index)
    {
        // An invalid index, including -1 from an exhausted playlist, stops playback and the
        // service.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            stop();
            return;
        }

        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        // Releasing the old player also resets prepared, so position and duration read -1 until
        // the new track is prepared.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        // Listeners hear TRACK_CHANGED, then Preparing, then the new text, all before the source
        // is set, so a failure below always comes after these three.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TEXT).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        try
        {
            setDataSource(currentItem);
            // prepareAsync returns at once; onPrepared or onError follows later through the
            // listeners set above.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // A source that cannot be opened, such as a missing asset, takes the same retry path
            // as a player error.
            onPlaybackFailed();
        }
    }

    /**
     * An asset comes from the APK's assets under the playlist's audio folder, a downloaded track
     * from its cached file, anything else from its uri.
     */
    private void setDataSource(AudioItem item) throws IOException
    {
        if (item.isAsset())
        {
            String folder = playlist.audioFolder;
            // Example: folder audio and uri intro.mp3 open audio/intro.mp3; with a null or empty
            // folder, intro.mp3 is opened from the assets root.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // MediaPlayer no longer needs the descriptor once setDataSource has returned, so
            // closing it here does not affect playback.
            descriptor.close();
            return;
        }

        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);

        // The cached file is used only when the registered map marks the uri cached and the file
        // still exists; otherwise the uri is streamed even though a record exists.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists())
        {
            player.setDataSource(cache.getPath(item.uri));
        }
        else
        {
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // A newly prepared track clears any resume left over from a focus loss during the previous
        // one.
        autoResume = false;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(State.Playing);
    }

    /**
     * At the end of a track the playlist moves on as its repeat mode and shuffle order say:
     * with nothing left to play, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // A track that played to its end resets the count, so the next track gets all its retries.
        retryCount = 0;
        advance(Playlist.AdvanceReason.AUTOMATIC);
    }

    private void advance(Playlist.AdvanceReason reason)
    {
        int index = playlist.next(reason);

        if (index != -1)
        {
            play(index);
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        onPlaybackFailed();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // for it.
        return true;
    }

    /**
     * A failing track is started again up to MAX_RETRIES times; after that playback stops and the
     * error is broadcast.
     */
    private void onPlaybackFailed()
    {
        // With MAX_RETRIES 2: the first failure turns 0 into 1 and replays, the second turns 1
        // into 2 and replays, and the third finds 2 and stops, so a track is tried three times.
        // Only onCompletion and onLoaded zero the count here.
        if (retryCount < MAX_RETRIES)
        {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }

        String title = currentItem != null ? currentItem.title : "";
        stop();
        reportError(getString(R.string.audio_service_error, title));
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        // Reports the position the player actually reached, which can differ from the one asked
        // for.
        broadcast(new Intent(BROADCAST_POSITION).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    /**
     * A passing loss of focus (a call, a notification) pauses and marks the player to resume when
     * focus comes back; a lasting loss just pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            // Regaining focus resumes only what a passing loss paused; a track the user paused
            // stays paused.
            if (autoResume)
            {
                autoResume = false;
                resume();
            }
        }
        else if (state == State.Playing)
        {
            pause();
            // AUDIOFOCUS_LOSS is the lasting loss, while both transient losses, with or without
            // ducking, mark the player for resume; a loss while not playing changes nothing.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void pause()
    {
        // pause and resume act only from the matching state, so a PAUSE while stopped does nothing
        // and never reaches a null player.
        if (state == State.Playing)
        {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume()
    {
        if (state == State.Paused)
        {
            player.start();
            setState(State.Playing);
        }
    }

    /** Stops playback; the service then lives on only while the screen is bound to it. */
    private void stop()
    {
        releasePlayer();
        // Focus is given up on every stop, so another app can take the audio output.
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }

        prepared = false;
    }

    private void setState(State newState)
    {
        state = newState;

        if (playlist != null)
        {
            // The playlist's copy lets code that holds only the playlist see the player's state.
            playlist.playerState = newState;
        }

        broadcast(new Intent(BROADCAST_STATE).putExtra(EXTRA_STATE, newState.name()));
    }

    private void reportError(String message)
    {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Plays the waiting request once its playlist has been loaded. */
    private void onLoaded(Playlist loaded)
    {
        // A load of any other playlist, or one arriving after the request was dropped by
        // onPlaylistExpanded or a failed send, is ignored.
        if (loaded.id.equals(pendingPlaylistId))
        {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            retryCount = 0;
            play(findTrack(loaded, pendingIndex, pendingTitle));
        }
    }

    /**
     * The index the request named, unless the track there no longer has the requested title and
     * another one does.
     */
    private static int findTrack(Playlist list, int index, String title)
    {
        // Example: request index 2 titled B. If the loaded list has C at 2 and B at 0, track 0
        // plays. If no track is titled B, index 2 plays anyway, and with no title the index is
        // used as it is.
        AudioItem item = list.getItem(index);

        if (title != null && (item == null || !title.equals(item.title)))
        {
            for (int i = 0; i < list.size(); i++)
            {
                if (title.equals(list.getItem(i).title))
                {
                    return i;
                }
            }
        }

        return index;
    }

    /**
     * Called by a playlist manager (on its worker thread) when it has loaded a saved playlist; a
     * play request waiting for that playlist is played.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // Posted to the main looper so onLoaded runs on the same thread as intents and player
        // callbacks. instance is checked when the post runs, since the service may have been
        // destroyed meanwhile.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (instance != null)
                {
                    instance.onLoaded(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager when it has rebuilt a playlist from its sources: a play request
     * waiting for that playlist is dropped, since the track it named belonged to the saved list.
     */
    static void onPlaylistExpanded(final Playlist expanded)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only a request parked for this playlist id is dropped; a track already playing
                // is untouched.
                if (instance != null && expanded.id.equals(instance.pendingPlaylistId))
                {
                    instance.pendingPlaylistId = null;
                }
            }
        });
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** The track loaded in the player, or an empty item when there is none. */
    public AudioItem getCurrentItem()
    {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public State getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /** True once the current track is prepared, while it plays or is paused. */
    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isStreaming()
    {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** The track's length in milliseconds, or -1 before it is prepared. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    /** The play position in milliseconds, or -1 before the track is prepared. */
    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int milliseconds)
    {
        if (prepared)
        {
            player.seekTo(milliseconds);
        }
    }

    /** The current track's title, or the no-track text when nothing is loaded. */
    public String getNowPlayingText()
    {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Without a playlist, SEQUENTIAL and OFF are reported, and setRepeatMode has nowhere to
        // store its value.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
