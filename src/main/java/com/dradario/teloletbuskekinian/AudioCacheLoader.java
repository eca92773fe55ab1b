package com.dradario.teloletbuskekinian;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file FILENAME, as AudioCacheSaver wrote it, and
 * broadcasts LOADED with the map, CANCELLED or ERROR, each with FILENAME. A file that does not
 * exist yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {
    /** Set when the service is stopped while it reads. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FILENAME");
        AudioCacheMap map;
        try {
            map = read(fileName);
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            // A RuntimeException here means a file that is not a saved map.
            sendBroadcast(broadcast("com.dradario.teloletbuskekinian.AudioCacheLoader.broadcast.ERROR", fileName));
            return;
        }
        if (cancelled) {
            sendBroadcast(broadcast("com.dradario.teloletbuskekinian.AudioCacheLoader.broadcast.CANCELLED", fileName));
        } else {
            Intent loaded = broadcast("com.dradario.teloletbuskekinian.AudioCacheLoader.broadcast.LOADED", fileName);
            loaded.putExtra("com.dradario.teloletbuskekinian.extra.AUDIO_CACHE", map);
            sendBroadcast(loaded);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private AudioCacheMap read(String fileName) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        FileInputStream in = openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data.toByteArray(), 0, data.size());
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private Intent broadcast(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradario.teloletbuskekinian.extra.FILENAME", fileName);
        return intent;
    }
}
