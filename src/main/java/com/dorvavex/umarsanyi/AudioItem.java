/*
 * Holds one track's text fields and its StreamType, and crosses component boundaries as a
 * Parcelable. There are two notions of sameness. equals and hashCode compare all seven fields,
 * while isSame compares only normalized urls. So an item whose album or artist was filled in later
 * still matches its playlist entry under isSame.
 */
package com.dorvavex.umarsanyi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The url is an asset file name (relative to the playlist folder) or an
 * http URL.
 */
public class AudioItem implements Parcelable {

    /**
     * AudioService reads ASSET tracks from the app's assets and tries the offline cache or the url
     * for the other two.
     */
    public enum StreamType {
        ASSET, FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // Maps a value of the track types array; unknown values are remote files
        public static StreamType fromTrackType(String type) {
            // For example, "Asset" and "ASSET" give ASSET, while null, "" or "mp3" give FILE.
            if ("asset".equalsIgnoreCase(type)) {
                return ASSET;
            }
            if ("stream".equalsIgnoreCase(type)) {
                return LIVE_STREAM;
            }
            return FILE;
        }
    }

    /**
     * Every empty() call returns this one instance, and its public fields are mutable and shared
     * by all callers.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String album;
    public String artist;
    public String year;
    public String url;
    public String description;
    /**
     * Defaults to FILE, so the no-argument constructor gives a remote-file item.
     */
    public StreamType stream = StreamType.FILE;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, StreamType stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other would shift values between fields.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        url = in.readString();
        description = in.readString();
        // stream travels as its enum name and is restored with valueOf.
        stream = StreamType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    /**
     * Only the url counts, so a track with no title is still playable.
     */
    public boolean isPlayable() {
        return hasUrl();
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /** Trimmed url without a trailing '/', "" for null. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String s = url.trim();
        // Removes at most one trailing slash: " a/b// " becomes "a/b/".
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** True when both items exist and point at the same url, ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field, so two entries with the same url but different titles are not
        // equal here, though isSame treats them as one track.
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && stream == other.stream
                && Objects.equals(album, other.album) && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, title, description, stream, album, artist, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        // The enum's name, not its ordinal, is written, which the Parcel constructor turns back
        // with valueOf.
        dest.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
