package com.mivorio.dev628627.app696305;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what it is (type) and the texts shown for it.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, as named in the R.array.RadioNNN_track_types entries (see Playlist). */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        /** A live stream has no end and no fixed length. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** Reads a track_types entry ("asset", "file", "stream" or "playlist"). */
        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True when the uri is a web address, which is worth sharing along with the title. */
    public boolean hasShareableUri() {
        return type != TrackType.ASSET;
    }

    /** A remote file can be downloaded into the cache; assets are local and streams never end. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** True when the other item is the same track (same uri and type). */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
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
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
