package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The screen Audio156603, opened from the launcher, with the services it starts run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio156603Test {
    private static final String P = "com.dradario.teloletbuskekinian.";
    private static final String PM = P + "Audio156603.PlaylistManager.";
    private static final int[] ARRAYS = {R.array.Audio156603_track_files, R.array.Audio156603_track_titles,
            R.array.Audio156603_track_descriptions, R.array.Audio156603_track_types};
    private Application app;
    private AudioService audio;
    private Audio156603 screen;
    private RecyclerView list;
    private HttpServer server;
    /** The four track arrays read in place of the shipped ones; null for those. */
    private String[][] tracks;
    /** What the server sends for every path, and how often it was asked. */
    private volatile String page;
    private final AtomicInteger pageRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Every asset file the retriever is given is the data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        audio = AudioScreens.bindAudioService();
        Audio156603_PlaylistManager.setCurrentPlaylist(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            pageRequests.incrementAndGet();
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Resources withTracks() {
        Resources real = app.getResources();
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                for (int i = 0; i < ARRAYS.length; i++) {
                    if (ARRAYS[i] == id) {
                        return tracks[i];
                    }
                }
                return super.getStringArray(id);
            }
        };
        ReflectionHelpers.setField(Resources.class, resources, "mClassLoader", Resources.class.getClassLoader());
        return resources;
    }

    /** Opens the screen as the launcher does when its title is tapped. */
    private void open() {
        MainActivity launcher = LauncherTest.startFromLauncherIntent();
        int index = LauncherTest.titles(launcher).indexOf(app.getString(R.string.Audio156603_activity_title));
        launcher.onItemClick(null, null, index, index);
        ActivityController<Audio156603> controller = Robolectric.buildActivity(Audio156603.class, shadowOf(launcher).getNextStartedActivity());
        if (tracks != null) {
            ReflectionHelpers.setField(ContextThemeWrapper.class, controller.get(), "mResources", withTracks());
        }
        screen = controller.setup().get();
        list = screen.findViewById(R.id.recycler);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the screen started, past its binds to AudioService. */
    private Intent nextService() {
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && (P + "audio.action.START").equals(started.getAction())) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    private void runServices() throws Exception {
        for (Intent started; (started = nextService()) != null; ) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.onStartCommand(started, 0, 1);
            }
            else {
                IntentServiceController<? extends IntentService> controller =
                        Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create();
                if (tracks != null) {
                    final Resources resources = withTracks();
                    ReflectionHelpers.setField(controller.get(), "mBase", new ContextWrapper(controller.get().getBaseContext()) {
                        @Override
                        public Resources getResources() {
                            return resources;
                        }
                    });
                }
                controller.handleIntent();
            }
            idle();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses the row and picks the entry of the group (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info). */
    private void longPress(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
        runServices();
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The text of a view in the info dialog, null when its section is hidden. */
    private String info(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void theLauncherOpensItWithTheTracksOfItsArrays() {
        open();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Two-note horn", title(0));
        assertEquals("Long horn", title(2));
        assertEquals("Telolet Malam", screen.getTitle().toString());
    }

    @Test
    public void aPodcastFeedIsLoadedExpandedAndSavedThroughItsManager() throws Exception {
        String episode = url("/episode");
        page = "<rss><channel><title>Telolet FM</title><item><title>Episode 1</title><enclosure url=\"" + episode
                + "1.mp3\"/></item><item><title>Episode 2</title><enclosure url=\"" + episode + "2.mp3\"/></item></channel></rss>";
        tracks = new String[][] {{url("/feed.xml")}, {"Telolet FM"}, {""}, {"PODCAST_FEED"}};
        open();
        Intent load = shadowOf(app).peekNextStartedService();
        assertEquals(PM + "action.LOAD", load.getAction());
        assertEquals(86400000L, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        // Nothing saved yet: the manager expands the feed, then saves it.
        runServices();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Episode 2", title(1));
        assertTrue(app.getFileStreamPath("Audio156603_playlist.json").exists());

        menu(R.id.refresh);
        assertEquals(PM + "action.EXPAND", nextService().getAction());

        // Opened again, the screen loads the saved playlist.
        server.stop(0);
        shadowOf(app).clearBroadcastIntents();
        open();
        runServices();
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Episode 1", title(0));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
        open();
        row(1).performClick();
        Intent play = nextService();
        assertEquals(audio.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        audio.onStartCommand(play, 0, 1);
        idle();

        assertTrue(audio.isPlaying());
        assertEquals("Three-note horn", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPausePreviousNextStopAndSeek() throws Exception {
        open();
        row(0).performClick();
        runServices();
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tap(R.id.next);
        assertEquals("Three-note horn", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Two-note horn", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 75000, true);
        idle();
        assertEquals(75000, audio.getCurrentPosition());
        assertEquals("1:15", text(R.id.time_current));

        menu(R.id.stop);
        runServices();
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShown() throws Exception {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void aTrackBecomesTheAlarmSoundAfterBothPermissionSteps() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaRows.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        longPress(2, 3);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertEquals("Long horn is now the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamIsNeverSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tracks = new String[][] {{url("/;stream.mp3")}, {"Radio"}, {""}, {"LIVE_STREAM"}};
        open();
        longPress(0, 2);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
    }

    @Test
    public void sharesATrackOrWhatIsPlaying() throws Exception {
        open();
        longPress(2, 4);
        assertEquals("Listening to Long horn", sharedText());

        menu(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), sharedText());
        row(0).performClick();
        runServices();
        menu(R.id.share);
        assertEquals("Listening to Two-note horn", sharedText());
    }

    @Test
    public void trackInfoShowsTheArtistAlbumAndYearOfTheAsset() {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        open();
        longPress(1, 6);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Three-note horn", info(R.id.title_text));
        assertEquals("Bus", info(R.id.artist_text));
        assertEquals("Telolet", info(R.id.album_text));
        assertEquals("2017", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("A third of a second each at 523, 659 and 784 Hz.", info(R.id.description_text));
    }

    @Test
    public void aLiveStreamsStatusPageIsReadAgainOnlyWhileItIsGood() {
        String good = "<html><body>12,1,40,100,9,128,Telolet Song</body></html>";
        page = good;
        tracks = new String[][] {{url("/;stream.mp3")}, {"Radio"}, {"Live bus horns"}, {"LIVE_STREAM"}};
        open();
        longPress(0, 6);
        assertEquals("Radio\n\nTelolet Song", info(R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        assertEquals("Live bus horns", info(R.id.description_text));

        // A page that is no status page is remembered, and not read again.
        page = "<html><body>Not here</body></html>";
        open();
        longPress(0, 6);
        assertEquals("Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        page = good;
        longPress(0, 6);
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void aMissingAssetShowsWhatTheTrackHoldsAndAFailedReadIsTold() {
        tracks = new String[][] {{"horn_two_note.wav", "missing.wav"}, {"Two-note horn", "Lost horn"},
                {"", "Not in the assets."}, {"ASSET", "ASSET"}};
        open();
        longPress(1, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Lost horn", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertEquals("Not in the assets.", info(R.id.description_text));

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        longPress(0, 6);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No info dialog follows the progress dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
