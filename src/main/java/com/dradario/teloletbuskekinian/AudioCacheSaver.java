/*
 * Runs on the IntentService worker thread, one intent at a time, and turns the map into Parcel
 * bytes that AudioCacheLoader later unmarshalls in the same field order. The cancelled flag, set
 * by onDestroy, is read only after marshalling and before the file is opened.
 */
package com.dradario.teloletbuskekinian;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, as the bytes of its Parcel, and
 * broadcasts SAVED, CANCELLED or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /** Set when the service is stopped before it writes. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.dradario.teloletbuskekinian.extra.AUDIO_CACHE");
        // Starts as ERROR, so a missing map and an IOException both lead to an ERROR broadcast.
        String result = "ERROR";
        if (map != null) {
            Parcel parcel = Parcel.obtain();
            try {
                map.writeToParcel(parcel, 0);
                byte[] data = parcel.marshall();
                // Checked once: a stop that comes after this point still writes the file and
                // replies SAVED.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // MODE_PRIVATE replaces any earlier file of this name, so the loader finds
                    // only the latest map.
                    FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                    result = "SAVED";
                }
            } catch (IOException e) {
                // result stays ERROR
            } finally {
                parcel.recycle();
            }
        }
        // For example, result "SAVED" gives the action
        // com.dradario.teloletbuskekinian.AudioCacheSaver.broadcast.SAVED.
        Intent reply = new Intent("com.dradario.teloletbuskekinian.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dradario.teloletbuskekinian.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
