/*
 * Runs SetRingtoneService on an intent that carries an AudioItem, its asset folder and a
 * RingtoneManager type. It then checks the copied file, the media rows, the default sound setting,
 * the broadcast and the toast. MediaRows is registered under the media authority before each test,
 * so the service's MediaStore inserts, queries and updates land in its in-memory list. The intent
 * first goes through a Parcel, so AudioItem must survive being written out and read back, as an
 * intent delivered by the system would.
 */
package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.dradario.teloletbuskekinian.SetRingtoneService.";
    private Application app;
    private MediaRows media;

    /**
     * Device stand-in for the tests: the media store as this app sees it on Android 11 and later,
     * rows found by _data, each with its MIME type. Robolectric's FakeMediaProvider refuses an
     * insert that names a file path (_data), which Gallery93725 and SetRingtoneService write.
     */
    public static class MediaRows extends ContentProvider {
        /**
         * Row ids are 1-based list positions; delete removes nothing, so positions stay valid.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }

        @Override
        public String getType(Uri uri) {
            // Reads the MIME type of the row named by the id at the end of the uri; an id with no
            // row throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert gets id 1, which the ringtone test expects at the end of the
            // default ringtone uri.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Replaces the whole row with the new values rather than merging them.
            rows.set((int) ContentUris.parseId(uri) - 1, values);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // Returns only _id and matches args[0] against each row's _data, whatever the where
            // clause says.
            MatrixCursor found = new MatrixCursor(new String[] {"_id"});
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
                    found.addRow(new Object[] {i + 1});
                }
            }
            return found;
        }
    }

    @Before
    public void setUpMediaStore() {
        app = RuntimeEnvironment.getApplication();
        // Registering under the authority "media" makes MediaStore uris resolve to this provider.
        media = Robolectric.setupContentProvider(MediaRows.class, "media");
    }

    /** Starts the service with the item as a screen does; the intent crosses a parcel on the way. */
    private void setAsSound(String asset, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(asset, "Low", "", AudioItem.TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "Audio156598/playlist_626618_417767_156598")
                .putExtra(P + "RINGTONE_TYPE", type);
        // Writing the intent out and reading it back leaves its extras to be unparcelled later;
        // the class loader set below lets AudioItem be rebuilt.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        delivered.setExtrasClassLoader(AudioItem.class.getClassLoader());
        // The intent is handled on the test thread, and idling the main looper lets posted work
        // run, so the toast is recorded before the assertions.
        Robolectric.buildIntentService(SetRingtoneService.class, delivered).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTrackBecomesTheDefaultRingtone() throws Exception {
        setAsSound("tone_low.wav", RingtoneManager.TYPE_RINGTONE);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_low.wav");
        // Compares the copy byte for byte with the asset under the item's folder.
        assertArrayEquals(GalleryTest.read(app.getAssets().open("Audio156598/playlist_626618_417767_156598/tone_low.wav")), Files.readAllBytes(copy.toPath()));
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Low", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The first inserted row has id 1, so the default ringtone must be the external audio uri
        // with id 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(P + "RINGTONE_SET", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Low is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        setAsSound("missing.wav", RingtoneManager.TYPE_ALARM);
        // A copy that fails inserts no row, and the first broadcast is ERROR.
        assertTrue(media.rows.isEmpty());
        assertEquals(P + "ERROR", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Unable to set Low as a sound", ShadowToast.getTextOfLatestToast());
    }
}
