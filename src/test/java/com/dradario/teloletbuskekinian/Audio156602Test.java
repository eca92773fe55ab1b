package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The screen started under Robolectric, with AudioService, its playlist manager and SetRingtoneService run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio156602Test {
    /** Pages the test server serves, by path; each request is counted. */
    private final Map<String, String> pages = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private AudioService audio;
    private Audio156602 screen;

    /** The screen with other track arrays, given to it and to its playlist manager as resources. */
    public static class OtherTracks extends Audio156602 {
        static String[][] arrays;
        private Resources tracks;

        @Override
        public Resources getResources() {
            if (tracks == null) {
                tracks = swap(super.getResources());
            }
            return tracks;
        }
    }

    static Resources swap(Resources real) {
        final int[] ids = {R.array.Audio156602_track_files, R.array.Audio156602_track_titles,
                R.array.Audio156602_track_descriptions, R.array.Audio156602_track_types};
        Resources swapped = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == id) {
                        return OtherTracks.arrays[i];
                    }
                }
                return super.getStringArray(id);
            }
        };
        // The framework's drawables are loaded as the app's own resources load them.
        ReflectionHelpers.setField(swapped, "mClassLoader", ReflectionHelpers.getField(real, "mClassLoader"));
        return swapped;
    }

    @Before
    public void bindAudioServiceAndServePages() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        audio = AudioScreens.bindAudioService();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String page = pages.get(path);
            byte[] body = (page != null ? page : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Audio156602_PlaylistManager.setCurrentPlaylist(null);
        OtherTracks.arrays = null;
    }

    @After
    public void stopServer() {
        server.stop(0);
        DataSource.reset();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Class<? extends Audio156602> screenClass) {
        screen = Robolectric.buildActivity(screenClass).setup().get();
        runServices();
    }

    /** Hands each intent the screen started to its service, until none is left. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String service = started.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, 1);
            }
            else if (service.equals(Audio156602_PlaylistManager.class.getName())) {
                IntentService manager = Robolectric.buildIntentService(Audio156602_PlaylistManager.class, started).create().get();
                if (OtherTracks.arrays != null) {
                    final Resources tracks = swap(manager.getResources());
                    ReflectionHelpers.setField(manager, "mBase", new ContextWrapper(manager.getBaseContext()) {
                        @Override
                        public Resources getResources() {
                            return tracks;
                        }
                    });
                }
                ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));
            }
            else {
                Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void trackMenu(int position, int title) {
        row(position).performLongClick();
        Menu menu = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
            }
        }
        runServices();
    }

    @Test
    public void a1ShowsItsTracks() {
        start(Audio156602.class);
        assertEquals(java.util.Arrays.asList("High horn", "Middle horn", "Low horn"), rows());
    }

    private static String feed(String... episodes) {
        StringBuilder items = new StringBuilder();
        for (String episode : episodes) {
            items.append("<item><title>").append(episode).append("</title><enclosure url=\"http://127.0.0.1/").append(episode).append(".mp3\"/></item>");
        }
        return "<rss><channel><title>Bus Cast</title>" + items + "</channel></rss>";
    }

    @Test
    public void a1AFeedIsLoadedExpandedSavedAndRefreshed() {
        OtherTracks.arrays = new String[][] {{url("/feed.xml")}, {"Bus Cast"}, {""}, {"PODCAST_FEED"}};
        pages.put("/feed.xml", feed("Episode 1", "Episode 2"));
        start(OtherTracks.class);
        assertEquals(java.util.Arrays.asList("Episode 1", "Episode 2"), rows());
        assertEquals("SAVED", Audio156602_PlaylistManager.getStatus(screen).name());

        pages.put("/feed.xml", feed("Episode 1", "Episode 2", "Episode 3"));
        menu(R.id.refresh);
        assertEquals(java.util.Arrays.asList("Episode 1", "Episode 2", "Episode 3"), rows());

        // A new screen loads the saved file, which is fresh: the feed is not asked for again.
        start(OtherTracks.class);
        assertEquals(3, rows().size());
        assertEquals(2, requests.size());
    }

    @Test
    public void a2TapPlaysTheTrack() {
        start(Audio156602.class);
        row(1).performClick();
        runServices();
        assertEquals("Middle horn", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void a3ControlsAndTheSeekBar() {
        start(Audio156602.class);
        row(0).performClick();
        runServices();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Middle horn", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("High horn", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(61000, audio.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void a4ShuffleAndRepeatAreStoredAndShown() {
        start(Audio156602.class);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        android.content.SharedPreferences modes = app.getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        // A new screen reads them back: the menu checks them.
        start(Audio156602.class);
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void a5SetAsNotificationSound() throws Exception {
        SetRingtoneServiceTest.MediaRows media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaRows.class, "media");
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        start(Audio156602.class);
        trackMenu(2, R.string.audio_context_menu_notification_sound);
        // The system settings step, then the storage permission.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();

        assertEquals("Low horn is now the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(1, media.rows.size());
        assertTrue(media.rows.get(0).getAsBoolean(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    @Test
    public void a6ShareATrackAndWhatIsPlaying() {
        start(Audio156602.class);
        trackMenu(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to High horn", shared.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        runServices();
        menu(R.id.share);
        assertEquals("Listening to Low horn", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The screen's managed dialog; Robolectric drops it from the screen on removeDialog. */
    private Dialog dialog(int id) {
        return shadowOf(screen).getDialogById(id);
    }

    private void closeInfo() {
        ((android.support.v7.app.AlertDialog) dialog(2)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String infoText(int id) {
        TextView view = dialog(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The tags of an asset fill artist, album and year, through TrackInfoReadyCallback. */
    @Test
    public void a7TrackInfoShowsTheTagsOfTheFile() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        start(Audio156602.class);
        trackMenu(1, R.string.audio_context_menu_track_info);
        assertTrue(dialog(3) instanceof ProgressDialog);
        assertTrue(dialog(3).isShowing());

        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, dialog(3));
        assertTrue(dialog(2).isShowing());
        assertEquals("Middle horn", infoText(R.id.title_text));
        assertEquals("Bus Band", infoText(R.id.artist_text));
        assertEquals("Telolet", infoText(R.id.album_text));
        assertEquals("2016", infoText(R.id.year_text));
        assertEquals("", infoText(R.id.shoutcast_text));
        assertEquals("A one-second tone at 440 Hz.", infoText(R.id.description_text));
    }

    /** A live stream's status page, read by HtmlInfoTask for TrackResultListener. */
    @Test
    public void liveStreamInfoComesFromItsStatusPage() {
        OtherTracks.arrays = new String[][] {{url("/;stream.mp3")}, {"Bus Radio"}, {"On air"}, {"LIVE_STREAM"}};
        pages.put("/7.html", "<html><body>12,1,40,100,9,128,Telolet Song</body></html>");
        start(OtherTracks.class);
        trackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Bus Radio\n\nTelolet Song", infoText(R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text));
    }

    /**
     * A stream whose status page is missing is not asked again (ShowTrackInfoRunnable shows the
     * item), and a file that cannot be read ends with a toast (TrackInfoErrorRunnable).
     */
    @Test
    public void failedFetches() {
        OtherTracks.arrays = new String[][] {{url("/;stream.mp3"), "tone_low.wav"}, {"Bus Radio", "Low horn"}, {"On air", ""},
                {"LIVE_STREAM", "ASSET"}};
        start(OtherTracks.class);
        trackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Bus Radio", infoText(R.id.title_text));
        assertEquals(1, requests.size());
        closeInfo();

        trackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(1, requests.size());
        assertTrue(dialog(2).isShowing());
        assertEquals("Bus Radio", infoText(R.id.title_text));
        assertEquals("On air", infoText(R.id.description_text));
        closeInfo();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        trackMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, dialog(3));
        assertFalse(dialog(2).isShowing());
    }
}
