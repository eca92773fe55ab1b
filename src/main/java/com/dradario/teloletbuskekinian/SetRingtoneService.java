/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type extras, copy streams the audio through open into the type's public folder, and
 * addToMediaStore turns that file into a content URI; only then is the default changed. An
 * IOException from copying or from MediaStore stops the chain before the default changes, so the
 * screens get ERROR and a "not set" toast instead. Toasts are posted to the main looper because
 * onHandleIntent does not run on it.
 */
package com.dradario.teloletbuskekinian;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). It copies the track's audio, an asset of the playlist's folder or a file,
 * into the public folder for that type, adds the copy to MediaStore as a sound of that type and
 * sets it as the default. The screens hear of it through RINGTONE_SET or ERROR, the listener
 * through a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.dradario.teloletbuskekinian.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dradario.teloletbuskekinian.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.dradario.teloletbuskekinian.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, which then also picks the ringtones folder
        // and the IS_RINGTONE flag.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Used as the MediaStore title and in the toasts: an item with title "" and uri "horn.mp3"
        // is named "horn.mp3".
        String name = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        try {
            File copy = copy(item, folder, type);
            // The default points at the copy's MediaStore URI, not at the asset or URL it came
            // from.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(copy, name, type));
            broadcast(BROADCAST_RINGTONE_SET);
            // The toast follows the same type test as copy, so any type other than notification or
            // alarm reads as a ringtone.
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                toast(getString(R.string.sound_set_as_notification_sound, name));
            }
            else if (type == RingtoneManager.TYPE_ALARM) {
                toast(getString(R.string.sound_set_as_alarm_sound, name));
            }
            else {
                toast(getString(R.string.sound_set_as_ringtone, name));
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR);
            toast(getString(R.string.sound_not_set, name));
        }
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, TYPE_RINGTONE included, lands in the
        // ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs returns false when the folder already exists, so its result is not checked; a
        // folder that cannot be made shows up as an IOException from FileOutputStream.
        dir.mkdirs();
        // The copy is named after the last segment of the item's uri, so "a/horn.mp3" and
        // "b/horn.mp3" both write horn.mp3; the second overwrites the first, and addToMediaStore
        // then finds the existing row by that path.
        File copy = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, and may fill less than the buffer, so only n bytes are
            // written each time.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return copy;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets sit under the playlist's folder: folder "sounds" and uri "horn.mp3" open
            // sounds/horn.mp3, while a null or empty folder opens the uri as it stands.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        // A uri with a scheme, such as http, is read through URL; one without, such as
        // /sdcard/horn.mp3, is taken as a file path.
        if (Uri.parse(item.uri).getScheme() != null) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    /** The copy's MediaStore row, made or, for a copy set before, updated to the new type. */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // For a ringtone, notification or alarm request exactly one of these flags is true;
        // because the update path rewrites all three, a copy once set as alarm and now as ringtone
        // loses IS_ALARM.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // The row is looked up by its DATA path, so setting the same copy again updates its row
        // instead of adding a duplicate.
        try (Cursor row = resolver.query(table, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null)) {
            if (row != null && row.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(table, row.getLong(0));
                resolver.update(uri, values, null, null);
                return uri;
            }
        }
        Uri uri = resolver.insert(table, values);
        // A null from insert is turned into an IOException so onHandleIntent reports it like a
        // failed copy.
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // With CATEGORY_DEFAULT on the intent, a receiver's filter for these actions must list
        // that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /** Shown from the main thread: this runs on the service's worker thread. */
    private void toast(final String message) {
        // Toasts must be made on a looper thread, and the worker thread of an IntentService is not
        // the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
