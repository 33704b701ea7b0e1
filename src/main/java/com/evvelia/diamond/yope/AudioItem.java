/*
 * Tracks come from a playlist's resources, and TrackType.fromName maps each type string, falling
 * back on the URI's form. The uri, title and description are never null after construction.
 * isSameTrack compares only uri and type, which the service uses to tell whether a paused track is
 * still current. Parcel support carries items through intents with all fields in a fixed order.
 */
package com.evvelia.diamond.yope;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from (uri, relative to the playlist's asset folder for
 * an asset) and what is known of it.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types of the playlists' resource arrays.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "asset", "file", "stream" or "feed"; anything else is a file for an address with a
         * scheme and an asset otherwise.
         */
        public static TrackType fromName(String name, String uri) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return uri != null && uri.contains("://") ? FILE : ASSET;
        }
    }

    /**
     * empty() always returns this one instance; its fields are public, so a change would show in
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        // Nulls become "", so callers may call length or equals on these three without checks.
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.trackType = trackType;
    }

    /** An item that is the same track as no real one. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        // FEED is neither remote nor an asset by these checks.
        return trackType == TrackType.FILE || trackType == TrackType.STREAM;
    }

    /** A remote file that can be kept in the audio cache; live streams never end. */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    public boolean isSameTrack(AudioItem other) {
        // Title and tags don't count; the same uri under another type is a different track.
        return other != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; one null does not.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in the order createFromParcel reads them; both must change
        // together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set from its name after the tags are read, keeping
            // the read order aligned with the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
