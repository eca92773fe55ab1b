package com.dradario.teloletbuskekinian;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports back on it. */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        /** success is false when any of the files could not be deleted. */
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
