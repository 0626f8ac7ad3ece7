/*
 * A value object for one track, compared by uri, type and title rather than by identity, with
 * helpers that classify it by source type and uri scheme. writeToParcel and CREATOR must handle
 * the same seven fields in the same order.
 */
package com.obtano.harishverma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset name or a url), what it is called and what kind
 * of source it is. Parcelable, so it can be kept in the instance state and sent in intents.
 */
public class AudioItem implements Parcelable {

    /** The kind of source; the track_types resource strings are these names in lower case. */
    public enum Type {
        ASSET, FILE, SHOUTCAST, PODCAST;

        /** A live stream has no end and cannot be downloaded. */
        public boolean isLiveStream() {
            return this == SHOUTCAST;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no uri, which is the same as no real track. */
    public static AudioItem empty() {
        // Type FILE with empty strings; the service's getCurrentItem returns one of these when
        // nothing is loaded.
        return new AudioItem("", "", "", Type.FILE);
    }

    /** True when both are null or both name the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls give true, a null and an item give false, and two distinct objects with equal
        // uri, type and title give true.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same uri, type and title. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are ignored, so a track whose tags were filled in
        // still matches its bare copy.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /** A remote track that is not a live stream. */
    public boolean isDownloadable() {
        // A PODCAST with an https uri qualifies; a SHOUTCAST stream at the same uri does not.
        return hasUrl() && !type.isLiveStream();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the uri is an http or https url. */
    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be non-null here; its name is read back with Type.valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings go into uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
