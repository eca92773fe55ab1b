package com.dradario.teloletbuskekinian;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file; the task closes the descriptor it is given. */
final class AssetTrackInfoTask extends BaseTrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // The file is not one the retriever can read.
            return null;
        }
        finally {
            release(retriever);
            try {
                file.close();
            }
            catch (IOException e) {
                // Already closed.
            }
        }
    }
}
