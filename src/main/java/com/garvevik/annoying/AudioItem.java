package com.garvevik.annoying;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset (LOCAL), a remote file that can be cached (REMOTE) or a
 * live stream (LIVE).
 */
public class AudioItem implements Parcelable {

    public enum MediaType {
        LOCAL, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads a track type from the resource arrays, e.g. "local", "remote" or "live". Anything
         * else is a bundled asset.
         */
        static MediaType parse(String name) {
            for (MediaType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return LOCAL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.LOCAL);

    public MediaType type;
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, MediaType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isLocal() {
        return type == MediaType.LOCAL;
    }

    /** Only remote files can be downloaded into the audio cache. */
    boolean isCacheable() {
        return type == MediaType.REMOTE;
    }

    /** A remote or live item's uri tells the listener where it is, so it is shared with the title. */
    boolean hasDetails() {
        return !isLocal() && uri != null && uri.length() > 0;
    }

    /** Trims the uri and drops a trailing slash, so "http://a/b/" and "http://a/b" compare equal. */
    static String normalize(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    static boolean isSameTrack(AudioItem first, AudioItem second) {
        return first != null && second != null && first.uri != null && second.uri != null
                && normalize(first.uri).equalsIgnoreCase(normalize(second.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return type == item.type && Objects.equals(uri, item.uri) && Objects.equals(title, item.title)
                && Objects.equals(description, item.description) && Objects.equals(album, item.album)
                && Objects.equals(artist, item.artist) && Objects.equals(year, item.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, uri, title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            MediaType type = MediaType.valueOf(in.readString());
            AudioItem item = new AudioItem(null, null, null, type);
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
