package com.dradario.teloletbuskekinian;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file at a URL. */
final class RemoteTrackInfoTask extends BaseTrackInfoTask<String> {

    RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that reads a network URL.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // Unreachable, or not a file the retriever can read.
            return null;
        }
        finally {
            release(retriever);
        }
    }
}
