/*
 * Runs each of five playlist manager IntentServices through the same cases by reflection: EXPAND
 * with save, then LOAD; LOAD of a file aged past MAX_AGE_MILLISECS; and CANCEL before LOAD or
 * EXPAND. Every action and preferences name is built from the class's simple name, so one test
 * body fits all five. The managers pass playlists through static
 * setCurrentPlaylist/getCurrentPlaylist, and clearHandOver resets that before each test because
 * static state outlives the test instance. Outcomes are read from the broadcasts and from the
 * STATUS value the manager stores in its preferences.
 */
package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** Each playlist manager through its intents: EXPAND with save, LOAD, and what LOAD reports. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this one fixed prefix for all five managers, while actions carry each manager's
     * own prefix.
     */
    private static final String EXTRA = "com.dradario.teloletbuskekinian.PlaylistManager.extra.";
    private static final String FILE = "playlist.json";
    /** The four track arrays the manager is handed by resource id, here ids 1 to 4. */
    private static final String[][] ARRAYS = {
            {"tone_low.wav", "tone_high.wav"}, {"Low", "High"}, {"A low tone", "A high tone"}, {"ASSET", "ASSET"}};

    /**
     * Labels each run with the class, so a failure shows which manager broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{Audio156598_PlaylistManager.class}, {Audio156600_PlaylistManager.class},
                {Audio156601_PlaylistManager.class}, {Audio156602_PlaylistManager.class}, {Audio156603_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    private Application app;

    public PlaylistManagerTest(Class<? extends IntentService> managerClass) {
        this.managerClass = managerClass;
        // Audio156598_PlaylistManager becomes
        // com.dradario.teloletbuskekinian.Audio156598.PlaylistManager; action, broadcast and
        // preferences names all hang off this.
        prefix = "com.dradario.teloletbuskekinian." + managerClass.getSimpleName().replace("_", ".");
    }

    @Before
    public void clearHandOver() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without this, a playlist left by an earlier test or parameter would show up in
        // handedBack.
        handOver(null);
    }

    /** A new manager whose resources hold the track arrays. */
    private IntentService manager() {
        // Only onCreate runs here; intents go in later through handle, on the test thread.
        IntentService manager = Robolectric.buildIntentService(managerClass, null).create().get();
        Resources real = app.getResources();
        // Only getStringArray is replaced: ids 1 to 4 map to the rows of ARRAYS, and any other id
        // indexes out of range.
        final Resources tracks = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return ARRAYS[id - 1];
            }
        };
        // Replaces the service's base context field so getResources returns the arrays above;
        // every other call reaches the real base context.
        ReflectionHelpers.setField(manager, "mBase", new ContextWrapper(manager.getBaseContext()) {
            @Override
            public Resources getResources() {
                return tracks;
            }
        });
        return manager;
    }

    private Intent intent(String action) {
        // Every request names the same FILENAME, so LOAD reads what EXPAND saved.
        return new Intent(prefix + ".action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private void handle(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is called by reflection, synchronously; idling the
        // main looper then runs whatever the manager posted to the main thread before the
        // assertions.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handOver(Playlist playlist) throws Exception {
        // The method is static, so invoke gets null as its target.
        managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist handedBack() throws Exception {
        return (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /** The last broadcast, as "ACTION STATUS". */
    private String lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        // Strips the prefix and ".broadcast.": an action ending broadcast.PLAYLIST_NOT_LOADED with
        // STATUS STALE reads "PLAYLIST_NOT_LOADED STALE"; with no STATUS extra, only the action
        // name is left.
        return last.getAction().substring(prefix.length() + ".broadcast.".length()) + (status != null ? " " + status : "");
    }

    private String storedStatus() {
        // The preferences file is named by the same prefix; null means no status was stored.
        return app.getSharedPreferences(prefix, 0).getString("STATUS", null);
    }

    /** Hands over the screen's playlist and returns the EXPAND of the four arrays, with save. */
    private Intent expand() throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        // The tests expect this path back as the PLAYLIST_ID extra and, after LOAD, as
        // assetFolder.
        template.playlistPath = "Audio156598/playlist_626618_417767_156598";
        handOver(template.build());
        // Resource ids 1 to 4 select the files, titles, descriptions and track types rows of
        // ARRAYS through the replaced resources.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist expandAndSave() throws Exception {
        handle(manager(), expand());
        return handedBack();
    }

    @Test
    public void expandsAndSavesThenLoadsTheFreshFile() throws Exception {
        Playlist expanded = expandAndSave();
        // The first broadcast is EXPANDED, and SAVED is the last, read by lastBroadcast.
        Intent expandedBroadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(prefix + ".broadcast.PLAYLIST_EXPANDED", expandedBroadcast.getAction());
        assertEquals("Audio156598/playlist_626618_417767_156598", expandedBroadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals("SAVED", storedStatus());
        // Item 1's description is the second entry of ARRAYS row 3.
        assertEquals("A high tone", expanded.getItem(1).description);

        // Clearing the hand-over lets the later handedBack prove that LOAD produced the playlist.
        handOver(null);
        handle(manager(), intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // After the load, the stored status has moved from SAVED to FRESH.
        assertEquals("FRESH", storedStatus());
        assertTrue(handedBack().contentEquals(expanded));
        assertEquals("Audio156598/playlist_626618_417767_156598", handedBack().assetFolder);
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        expandAndSave();
        java.io.File file = app.getFileStreamPath(FILE);
        org.json.JSONObject saved = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates the saved timestamp by two days, twice the one-day limit (86400000 ms) passed
        // below, so LOAD must refuse the file.
        saved.put("timestamp", saved.getLong("timestamp") - Duration.ofDays(2).toMillis());
        java.nio.file.Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
        handOver(null);
        handle(manager(), intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
        assertNull(handedBack());
    }

    @Test
    public void aCancelledLoadReportsIt() throws Exception {
        expandAndSave();
        handOver(null);
        IntentService manager = manager();
        // CANCEL goes through onStartCommand on the same instance, so it takes effect before LOAD
        // is handled.
        manager.onStartCommand(new Intent(prefix + ".action.CANCEL"), 0, 1);
        handle(manager, intent("LOAD"));
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
        assertNull(handedBack());
    }

    @Test
    public void anExpandAfterACancelReportsOnlyTheCancel() throws Exception {
        IntentService manager = manager();
        manager.onStartCommand(new Intent(prefix + ".action.CANCEL"), 0, 1);
        handle(manager, expand());
        // Only one broadcast is sent: the cancelled expansion neither announces PLAYLIST_EXPANDED
        // nor saves.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }
}
