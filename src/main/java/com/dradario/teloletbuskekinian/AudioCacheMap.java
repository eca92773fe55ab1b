package com.dradario.teloletbuskekinian;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.dradario.teloletbuskekinian.CacheItem.CacheItemState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from track uri to CacheItem. It needs no Context: the cache folder is
 * the app's folder on the external storage. It travels as a Parcel (in the loader's LOADED
 * broadcast and in the saver's intent, which also writes the Parcel to a file); the listener stays
 * behind. The screens' background tasks call it too, so every method is synchronized.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {

    /** The empty map a service starts from before it has one of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = new CacheItem();
                String uri = in.readString();
                item.state = CacheItemState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;

    /** The item for uri, made when the cache does not hold it yet. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dradario.teloletbuskekinian/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public synchronized void setItemState(String uri, int progress, CacheItemState status) {
        item(uri).progress = progress;
        setItemStatus(uri, status);
    }

    /** Tells the listener when the state changes. */
    @Override
    public synchronized void setItemStatus(String uri, CacheItemState status) {
        CacheItem item = item(uri);
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public synchronized void setItemDownloaded(String uri, boolean isDownloaded) {
        item(uri).downloaded = isDownloaded;
    }

    @Override
    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.downloaded;
    }

    @Override
    public synchronized CacheItemState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getItemPath(String uri) {
        return getItem(uri).path;
    }

    /** FileDownloader writes to this path and renames the file to the item's path when done. */
    @Override
    public synchronized String getPartialPath(String uri) {
        String path = getItemPath(uri);
        return (path.length() > 0) ? path + ".part" : "";
    }

    /** The file is named after the uri's hash and its last segment, e.g. "5e1f07a2_tone.wav". */
    @Override
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }
}
