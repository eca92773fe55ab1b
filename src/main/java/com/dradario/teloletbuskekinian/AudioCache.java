package com.dradario.teloletbuskekinian;

import com.dradario.teloletbuskekinian.CacheItem.CacheItemState;

/** A store of CacheItems by track uri, with the folder and file paths of the cached files. */
interface AudioCache {

    /** Told of every change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItemState status);
    }

    /** The item, or CacheItem.empty() for a uri the cache does not hold. */
    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(StatusListener listener);

    void setItemProgress(String uri, int progress);

    void setItemState(String uri, int progress, CacheItemState status);

    void setItemStatus(String uri, CacheItemState status);

    void setItemPath(String uri, String path);

    void setItemDownloaded(String uri, boolean isDownloaded);

    boolean containsItem(String uri);

    /** True when the item's file was downloaded and has not been deleted since. */
    boolean isCached(String uri);

    CacheItemState getStatus(String uri);

    /** The item's file, or "" when it has none. */
    String getItemPath(String uri);

    /** Where the item's file is written while it downloads, or "" when it has no file. */
    String getPartialPath(String uri);

    /** A new file path in the cache folder for the uri, always the same for the same uri. */
    String createFilePath(String uri);
}
