package com.dradario.teloletbuskekinian;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. uri names an asset file in the playlist's asset folder, or else a file
 * path or URL. It travels in intents and saved state, hence Parcelable.
 */
public final class AudioItem implements Parcelable {

    /**
     * The kinds of entry a playlist's track-types array names, spelled as these constants. A
     * podcast feed entry is replaced by the feed's episodes when the playlist is expanded.
     */
    enum TrackType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    final String uri;
    final TrackType type;
    String title;
    String description;
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no item": it is the same item only as itself. */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote file can be downloaded into the cache: a stream never ends. */
    boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** The uri is a public address worth adding to a shared text. */
    boolean hasShareableUri() {
        return type != TrackType.ASSET;
    }

    boolean isSameItem(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
