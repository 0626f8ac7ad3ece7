/*
 * Keeps its tracks in a fixed order and moves a current index through them, either directly or
 * through a shuffled order array that lists every index once. Playlists are made by a Builder,
 * which is filled from the resource arrays, from a saved JSON file through PlaylistFile, or by
 * PlaylistExpander fetching RSS feeds. A builder flagged incomplete builds null instead of a
 * partial playlist. Changes are meant to happen on the main thread only, which checkState enforces
 * wherever it is called.
 */
package com.obtano.harishverma;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track, a play order (sequential or shuffled) and a
 * repeat mode. Built from the track resource arrays by {@link Builder}, stored and read back by
 * {@link PlaylistFile}, and grown from podcast feeds by {@link PlaylistExpander}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How feed entries become tracks: AUTOMATIC = the playlist manager expands them. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked for it, or the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The storage key the playlist was built with; the same playlist keeps it when reloaded. */
    public final String id;
    public String title;
    public String author;
    public String category;
    public String description;
    public String language;
    public String copyright;
    public String artwork;
    /** The assets folder that holds the playlist's ASSET tracks. */
    public String audioFolder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;

    /**
     * Both are copied from the builder and written into the saved file. expandMode must be set,
     * because save calls name() on it.
     */
    final String ownerName;
    final ExpandMode expandMode;
    /**
     * A copy of the builder's list, so later changes to the builder do not reach a built playlist.
     * Nothing here changes the list after construction.
     */
    private final List<AudioItem> items;
    /** The shuffled play order (item indexes); null until the first shuffle. */
    private int[] order;
    /**
     * Always -1 or a valid index: setCurrentIndex maps an out-of-range index to -1, and step only
     * stores positions inside the list.
     */
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        id = builder.storageKey;
        // The folder is the part of the key before the first slash: "music/main" gives "music". A
        // key without a slash, such as the builder's default "", gives an empty folder.
        int slash = id.indexOf('/');
        audioFolder = slash < 0 ? "" : id.substring(0, slash);
        title = builder.title;
        author = builder.author;
        category = builder.category;
        description = builder.description;
        language = builder.language;
        copyright = builder.copyright;
        artwork = builder.artwork;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        ownerName = builder.ownerName;
        expandMode = builder.expandMode;
        items = new ArrayList<>(builder.items);
    }

    /**
     * Playlists are shared by the screen and the audio service without locks, so they may be
     * changed on the main thread only. Throws IllegalStateException on any other thread.
     */
    public static void checkState() {
        // Compares loopers, so any other thread fails the check, even one with a Looper of its
        // own.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist changed off the main thread");
        }
    }

    /** True when one of the tracks named in the arrays is a feed, to be expanded into episodes. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Entries past the end of the shorter array are ignored, and a podcast entry with an empty
        // file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (typeOf(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) return true;
        }
        return false;
    }

    static AudioItem.Type typeOf(String name) {
        // Ignores case and surrounding spaces: " podcast " gives PODCAST. A name that matches no
        // constant throws IllegalArgumentException.
        return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.US));
    }

    private static String at(String[] array, int i) {
        // Pads a shorter array, so a missing title, description or type reads as an empty string.
        return i < array.length ? array[i] : "";
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current track's index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track current; an index out of range leaves none current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Checking for -1 first makes isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 (the current track kept)
     * when there is none: with OFF or ONE_TRACK the list stops at its end, with ALL_TRACKS it wraps.
     * An AUTOMATIC advance under ONE_TRACK stays on the current track.
     */
    public int next(AdvanceReason reason) {
        // Only an AUTOMATIC advance repeats one track. A MANUAL next still moves on, and
        // previous() never repeats.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /** Moves to the previous track in play order, as {@link #next} does the other way. */
    public int previous() {
        return step(-1);
    }

    private int step(int delta) {
        int n = items.size();
        if (n == 0) return -1;
        int[] playOrder = playOrder();
        // With no current track, a forward step starts just before the first position and a
        // backward one just after the last. So with n = 3, next lands on position 0 and previous
        // lands on position 2.
        int position = delta > 0 ? -1 : n;
        // In shuffle mode the current index is first turned into its place in the order array.
        // That place is always found, because the order holds every index.
        if (currentIndex != -1) position = playOrder == null ? currentIndex : positionOf(playOrder, currentIndex);
        position += delta;
        // Past either end, ALL_TRACKS wraps: with n = 4, position 4 gives (4+4)%4 = 0 and position
        // -1 gives 3. The other modes return -1 and leave currentIndex unchanged.
        if (position < 0 || position >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = (position + n) % n;
        }
        currentIndex = playOrder == null ? position : playOrder[position];
        return currentIndex;
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return null;
        // The order is drawn the first time it is needed. The length check redraws it if it does
        // not cover every track.
        if (order == null || order.length != items.size()) shuffle();
        return order;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) return i;
        }
        return -1;
    }

    /** Draws a new random play order; the current track leads it, so all others follow it. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the shuffle and put first. For example, with 3
            // tracks and track 1 current, [0, 2] might shuffle to [2, 0], giving the order [1, 2,
            // 0], so going forward visits every other track once.
            if (i != currentIndex) indexes.add(i);
        }
        Collections.shuffle(indexes);
        // With no current track, all indexes are shuffled and none is pinned first.
        if (isValidIndex(currentIndex)) indexes.add(0, currentIndex);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) order[i] = indexes.get(i);
    }

    /** The first index of a track that {@link AudioItem#isSameAs} the item, -1 for none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    /** The first index of a track with this uri, -1 for none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive match; if uris repeat, the first one wins.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** Same id and the same tracks in the same order. */
    public boolean equalsPlaylist(Playlist other) {
        // The cheap checks come first, so a different id or count ends the test before any track
        // is compared.
        if (!hasSameId(other) || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        // Identity only, unlike equalsPlaylist, which also accepts a separately loaded copy with
        // the same id and tracks.
        return this == other;
    }

    /** The key the row's play position is stored under: playlist id, '/', track uri. */
    public String getCacheKey(int position) {
        // Unlike getItem, this throws IndexOutOfBoundsException for a bad position. Id
        // "music/main" with uri "a.mp3" gives "music/main/a.mp3".
        return id + "/" + items.get(position).uri;
    }

    /**
     * Collects what a playlist is made of. {@link #build()} gives null for a builder whose
     * expansion failed or was cancelled.
     */
    public static class Builder {

        public String storageKey = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;

        String title;
        String author;
        String category;
        String description;
        String language;
        String copyright;
        String artwork;
        final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by PlaylistExpander when a feed fails or the expansion is cancelled; build() then
         * returns null.
         */
        boolean incomplete;

        /** The playlist is titled with the app's name. */
        public Builder(Context context) {
            // loadLabel reads the application's label from its manifest.
            this(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        Builder(String title) {
            this.title = title;
        }

        /** Adds one track per entry of the string arrays, each typed by its track_types name. */
        public Builder loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets how many tracks there are. A type name that typeOf cannot match
            // throws and stops the whole load.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeOf(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            return incomplete ? null : new Playlist(this);
        }
    }

    /** Saves a playlist as JSON in the app's files folder, with the time it was saved, and reads it back. */
    public static class PlaylistFile {

        public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile FileState state = FileState.IDLE;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;
        private Builder loaded;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /**
         * Reads the named file. Throws FileNotFoundException when there is none and IOException
         * when it cannot be read or is not a playlist; returns early when cancelled.
         */
        public void load(Context context, String name) throws IOException {
            // A cancel from another thread changes this to CANCELLED. The track loop checks for
            // that, and the final step does not overwrite it.
            state = FileState.LOADING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory, because JSONObject parses from a String.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // optString with a null fallback keeps absent fields null, as they were when
                // saved. The id, expandMode, tracks, timestamp and each track's uri and type are
                // required; a missing one raises JSONException.
                Builder builder = new Builder(json.optString("title", null));
                builder.storageKey = json.getString("id");
                builder.author = json.optString("author", null);
                builder.category = json.optString("category", null);
                builder.description = json.optString("description", null);
                builder.language = json.optString("language", null);
                builder.copyright = json.optString("copyright", null);
                builder.artwork = json.optString("artwork", null);
                builder.ownerName = json.optString("owner", null);
                builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // On a cancel the method returns without setting loaded, so createPlaylist
                    // still sees whatever an earlier load left there. The stream is closed by the
                    // try-with-resources.
                    if (isCancelled()) return;
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                loaded = builder;
                // Only a state that is still LOADING becomes LOADED, so a cancel that arrives
                // after the tracks are read is kept.
                if (state == FileState.LOADING) state = FileState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist to the named file, stamped with the current time. */
        public void save(Context context, String name) throws IOException {
            state = FileState.SAVING;
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of the same name. The timestamp is taken
            // before writing, and it is the one stored.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // For a null value, put removes the key, so the field is left out and load reads
                // it back as null through optString.
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("description", playlist.description);
                json.put("language", playlist.language);
                json.put("copyright", playlist.copyright);
                json.put("artwork", playlist.artwork);
                json.put("owner", playlist.ownerName);
                json.put("expandMode", playlist.expandMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // As in load, a state that was changed to something other than SAVING while
                // writing is not overwritten.
                if (state == FileState.SAVING) state = FileState.SAVED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /** The playlist read by the last {@link #load}. */
        public Playlist createPlaylist(Context context) {
            // Needs a completed load first; until then loaded is null.
            return loaded.build();
        }
    }

    /**
     * Turns the track arrays into a playlist's tracks: a "podcast" entry becomes the episodes of
     * its RSS feed (fetched over HTTP), any other entry stays one track. {@link #cancel()} stops it
     * from another thread.
     */
    public static class PlaylistExpander {

        /**
         * Used for both the connect timeout and each read timeout.
         */
        private static final int TIMEOUT_MS = 15000;

        private enum State { NEW, PREPARING, EXPANDING, DONE }

        private final String id;
        private final String title;
        public String author;
        public String category;
        public String description;
        public String language;
        public String copyright;
        public String artwork;
        /**
         * These fields are volatile because cancel() runs on another thread: it sets cancelled,
         * which the loops read, and reads connection to disconnect the fetch in progress.
         */
        private volatile State state = State.NEW;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Setting up the builder, before the entries are worked through. */
        public boolean isStarted() {
            return state == State.PREPARING;
        }

        /** Working through the entries (fetching feeds). */
        public boolean isRunning() {
            return state == State.EXPANDING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            // Copied to a local first, because fetchFeed may clear the field between the null
            // check and the disconnect.
            HttpURLConnection running = connection;
            if (running != null) running.disconnect();
        }

        /**
         * Returns a builder of the expanded playlist; if a feed cannot be fetched or parsed, or the
         * expander is cancelled, the builder's build() gives null.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.PREPARING;
            Builder builder = new Builder(title);
            builder.storageKey = id;
            builder.author = author;
            builder.category = category;
            builder.description = description;
            builder.language = language;
            builder.copyright = copyright;
            builder.artwork = artwork;
            state = State.EXPANDING;
            try {
                // Entries are handled in array order, and a feed's episodes are added where its
                // entry stands, so plain tracks and episodes keep the arrays' order.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = typeOf(at(types, i));
                    if (type == AudioItem.Type.PODCAST) {
                        fetchFeed(files[i], builder.items);
                    } else {
                        builder.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A failure after a cancel is expected, because the disconnect breaks the stream,
                // so it is not logged. Either way the builder is flagged incomplete.
                if (!cancelled) e.printStackTrace();
                builder.incomplete = true;
            } catch (RuntimeException e) {
                // cancel()'s disconnect can surface in the fetching thread as a runtime error.
                if (!cancelled) throw e;
            }
            // Also covers a cancel that only stopped the loops, with no exception thrown.
            if (cancelled) builder.incomplete = true;
            state = State.DONE;
            return builder;
        }

        private void fetchFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Published before the request so that cancel() can disconnect it. The check just
            // after catches a cancel that came before the field was set.
            connection = http;
            try {
                if (cancelled) return;
                http.setConnectTimeout(TIMEOUT_MS);
                http.setReadTimeout(TIMEOUT_MS);
                int code = http.getResponseCode();
                // Only 200 is accepted; any other code, including 204 or 206, fails the whole
                // expansion.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + url);
                try (InputStream in = http.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // With a null encoding, the parser detects the encoding from the document
                    // itself.
                    parser.setInput(in, null);
                    parseFeed(parser, items);
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not act on a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        /** Adds a FILE track for each RSS item that has an enclosure. */
        private void parseFeed(XmlPullParser parser, List<AudioItem> items) throws IOException, XmlPullParserException {
            boolean channel = false;
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                // getName is null for text events; calling equals on the string literals copes
                // with that.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("channel".equals(name)) {
                        channel = true;
                    } else if ("item".equals(name)) {
                        // The uri starts as null, so an item without an enclosure is dropped at
                        // its end tag.
                        item = new AudioItem(null, "", "", AudioItem.Type.FILE);
                    } else if (item != null && "title".equals(name)) {
                        // nextText reads the element's text and moves to its end tag. A title or
                        // description outside an item, such as the channel's own, is ignored
                        // because item is null there.
                        item.title = parser.nextText().trim();
                    } else if (item != null && "description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if (item != null && "enclosure".equals(name)) {
                        // Only the url attribute is taken, and a later enclosure in the same item
                        // replaces it.
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // An item is added only at its end tag, so an item still open when a cancel
                    // stops the loop is lost.
                    if (item != null && item.uri != null) items.add(item);
                    item = null;
                }
            }
            // A document that never opens a channel fails as not RSS, even if it parsed without
            // error. A cancel that stops the loop before the channel tag also lands here, and
            // expand then treats the result as cancelled.
            if (!channel) throw new XmlPullParserException("No RSS channel");
        }
    }
}
