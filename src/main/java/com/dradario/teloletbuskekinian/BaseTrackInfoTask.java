package com.dradario.teloletbuskekinian;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the info of one track off the main thread. The listener hears back on the main thread:
 * onRequestCompletion with what was found, or onRequestError when nothing could be read. A
 * cancelled task calls neither.
 */
abstract class BaseTrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    interface TrackInfoListener {
        /** result is null when the request failed. */
        void onRequestCompletion(StreamMetadata result);

        /** uri is the one the task was given, null for an asset. */
        default void onRequestError(String uri) {
            onRequestCompletion(null);
        }
    }

    final TrackInfoListener listener;
    /** The uri being read, for onRequestError; the subclasses that read one set it. */
    String uri;

    BaseTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** doInBackground returns null when it found nothing. */
    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result != null) {
            listener.onRequestCompletion(result);
        }
        else {
            listener.onRequestError(uri);
        }
    }

    /** The tags of the retriever's file; a missing tag reads as "". */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        StreamMetadata tags = new StreamMetadata();
        tags.trackTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.trackArtist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.trackAlbum = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.trackYear = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
