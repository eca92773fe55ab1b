package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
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

/** The first audio screen, started as the launcher starts it, with the services it starts run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio156598Test {
    private static final String P = "com.dradario.teloletbuskekinian.";
    private static final String PM = P + "Audio156598.PlaylistManager.";
    private static final int[] ARRAYS = {R.array.Audio156598_track_files, R.array.Audio156598_track_titles,
            R.array.Audio156598_track_descriptions, R.array.Audio156598_track_types};
    private Application app;
    private AudioService audio;
    private Audio156598 screen;
    private RecyclerView list;
    private HttpServer server;
    /** The four track arrays the screen and its manager read in place of the shipped ones; null for those. */
    private String[][] tracks;

    /** The system keeps a bound service alive; its binder holds it only weakly. */
    private static AudioService bound;

    /** The real AudioService, which the system hands to every screen that binds it. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        bound = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), bound.onBind(null));
        return bound;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track lasts 1:30 and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        audio = bindAudioService();
        Audio156598_PlaylistManager.setCurrentPlaylist(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String serve(String path, int code, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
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
        // Drawables named by class (the progress bars') load through the app's class loader.
        ReflectionHelpers.setField(Resources.class, resources, "mClassLoader", Resources.class.getClassLoader());
        return resources;
    }

    private void open() {
        ActivityController<Audio156598> controller = Robolectric.buildActivity(Audio156598.class);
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

    /** Runs the services the screen started, in order, as the system would. */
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

    private String row(int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses the row and picks the entry of the group (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info). */
    private void longPress(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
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

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        TextView view = latestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTheTracksOfItsArrays() {
        open();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Low tone", row(0));
        assertEquals("High tone", row(2));
        assertEquals(app.getString(R.string.Audio156598_activity_title), screen.getTitle().toString());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
        open();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = nextService();
        assertEquals(audio.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        audio.onStartCommand(play, 0, 1);
        idle();

        assertTrue(audio.isPlaying());
        assertEquals("Middle tone", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPausePreviousNextStopAndSeek() throws Exception {
        open();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices();
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tap(R.id.next);
        assertEquals("Middle tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Low tone", text(R.id.track_title));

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
    public void aTrackBecomesTheNotificationSoundAfterBothPermissionSteps() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaRows.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        longPress(0, 2);

        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
        assertEquals("Low tone is now the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedStoragePermissionSetsNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        longPress(1, 3);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(nextService());
    }

    @Test
    public void sharesATrackOrWhatIsPlaying() throws Exception {
        open();
        longPress(2, 4);
        assertEquals("Listening to High tone", sharedText());

        menu(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), sharedText());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices();
        menu(R.id.share);
        assertEquals("Listening to Low tone", sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAsset() throws Exception {
        // Every asset file the retriever is given carries these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        open();
        longPress(0, 6);

        assertTrue(latestDialog().isShowing());
        assertEquals("Low", dialogText(R.id.title_text));
        assertEquals("Bus", dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.album_text));
        assertEquals("2017", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamsInfoComesFromItsStatusPageOrAnError() throws Exception {
        serve("/7.html", 200, "<html><body>12,1,40,100,9,128,Telolet Song</body></html>");
        tracks = new String[][] {{"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"}, {"Radio"}, {"Live bus horns"}, {"LIVE_STREAM"}};
        open();
        longPress(0, 6);
        assertEquals("Radio\n\nTelolet Song", dialogText(R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals("Live bus horns", dialogText(R.id.description_text));

        latestDialog().dismiss();
        server.stop(0);
        longPress(0, 6);
        assertEquals(app.getString(R.string.error_getting_stream_info), dialogText(android.R.id.message));
    }

    @Test
    public void aPodcastFeedIsLoadedExpandedAndSavedThroughItsManager() throws Exception {
        String episode = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode";
        String feed = serve("/feed.xml", 200, "<rss><channel><title>Telolet FM</title>"
                + "<item><title>Episode 1</title><enclosure url=\"" + episode + "1.mp3\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"" + episode + "2.mp3\"/></item></channel></rss>");
        tracks = new String[][] {{feed}, {"Telolet FM"}, {""}, {"PODCAST_FEED"}};
        open();
        Intent load = shadowOf(app).peekNextStartedService();
        assertEquals(PM + "action.LOAD", load.getAction());
        assertEquals(86400000L, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        // Nothing saved yet: the manager expands the feed, then saves it.
        runServices();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Episode 2", row(1));
        assertTrue(app.getFileStreamPath("Audio156598_playlist.json").exists());

        menu(R.id.refresh);
        assertEquals(PM + "action.EXPAND", nextService().getAction());

        // Opened again, the screen loads the saved playlist.
        server.stop(0);
        shadowOf(app).clearBroadcastIntents();
        open();
        runServices();
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Episode 1", row(0));
    }
}
