/*
 * Tests Audio156602 through AudioScreens. Each test may set its own track arrays, starts a fresh
 * screen with start, drives it as a user would, and checks the rows, the views, the fake
 * AudioService, the preferences, the toasts and the screen's managed dialogs. The fake service
 * reports 90000 ms per track. Several track-info tests change how the retriever keys asset
 * descriptors or which executor runs AsyncTasks, and DataSource.reset runs after each test. Dialog
 * id 2 is the track-info dialog and id 3 its progress dialog, both read through dialog(int).
 */
package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The screen started under Robolectric, with AudioService, its playlist manager and SetRingtoneService run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio156602Test {
    /** Pages the test server serves, by path; each request is counted. */
    @Rule
    public final AudioScreens.Pages pages = new AudioScreens.Pages();
    private Application app;
    private AudioService audio;
    private AudioScreens<Audio156602> screens;
    private Audio156602 screen;
    /** Other track arrays, given to the screen and to its playlist manager as resources; null for the shipped ones. */
    private String[][] tracks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each track reports 90000 ms, shown as 1:30.
        audio = AudioScreens.setUp(90000);
        // Clears the manager's static playlist so a playlist from an earlier test is not reused.
        Audio156602_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void resetDataSource() {
        // Clears the descriptor transform some tests set, so the next test's retriever keys start
        // from the default.
        DataSource.reset();
    }

    /**
     * Builds a fresh screen from the current tracks; a second call in one test reads what the
     * first screen saved.
     */
    private void start() {
        screens = new AudioScreens<>(Audio156602.class, null, audio, tracks);
        screen = screens.screen;
    }

    @Test
    public void showsItsTracks() {
        start();
        // The shipped order here is High, Middle, then Low horn.
        assertEquals(java.util.Arrays.asList("High horn", "Middle horn", "Low horn"), screens.rowTitles());
    }

    private static String feed(String... episodes) {
        StringBuilder items = new StringBuilder();
        for (String episode : episodes) {
            items.append("<item><title>").append(episode).append("</title><enclosure url=\"http://127.0.0.1/").append(episode).append(".mp3\"/></item>");
        }
        return "<rss><channel><title>Bus Cast</title>" + items + "</channel></rss>";
    }

    @Test
    public void aFeedIsLoadedExpandedSavedAndRefreshed() {
        tracks = new String[][] {{pages.url("/feed.xml")}, {"Bus Cast"}, {""}, {"PODCAST_FEED"}};
        pages.serve("/feed.xml", feed("Episode 1", "Episode 2"));
        start();
        assertEquals(java.util.Arrays.asList("Episode 1", "Episode 2"), screens.rowTitles());
        // The manager's status is SAVED once the expanded playlist is written.
        assertEquals("SAVED", Audio156602_PlaylistManager.getStatus(screen).name());

        // The feed now has a third episode, and Refresh expands it again into three rows.
        pages.serve("/feed.xml", feed("Episode 1", "Episode 2", "Episode 3"));
        screens.menu(R.id.refresh);
        assertEquals(java.util.Arrays.asList("Episode 1", "Episode 2", "Episode 3"), screens.rowTitles());

        // A new screen loads the saved file, which is fresh: the feed is not asked for again.
        start();
        assertEquals(3, screens.rowTitles().size());
        // Two requests in all, the first load and the refresh; the third screen reads only the
        // saved file.
        assertEquals(2, pages.requests.size());
    }

    @Test
    public void tapPlaysTheTrack() {
        start();
        screens.row(1).performClick();
        screens.runServices();
        assertEquals("Middle horn", screens.text(R.id.track_title));
        // 90000 ms shows as 1:30.
        assertEquals("1:30", screens.text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsAndTheSeekBar() {
        start();
        screens.row(0).performClick();
        screens.runServices();
        screens.click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screens.click(R.id.play);
        assertTrue(audio.isPlaying());
        screens.click(R.id.next);
        assertEquals("Middle horn", screens.text(R.id.track_title));
        screens.click(R.id.prev);
        assertEquals("High horn", screens.text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A drag to 61000 ms; after the looper runs, the position is 61000 and the current time
        // reads 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(61000, audio.getCurrentPosition());
        assertEquals("1:01", screens.text(R.id.time_current));

        screens.menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), screens.text(R.id.track_title));
    }

    /** Next after Stop moves only the cursor: the bold row is the track that Play starts. */
    @Test
    public void nextAfterStopMovesTheBoldRow() {
        start();
        screens.row(0).performClick();
        screens.runServices();
        screens.menu(R.id.stop);
        // Next while stopped moves only the current index: the service stays stopped, and Play
        // then starts row 1.
        screens.click(R.id.next);
        assertTrue(audio.isStopped());
        assertTrue(screens.isBold(1));
        assertFalse(screens.isBold(0));
        screens.click(R.id.play);
        assertEquals("Middle horn", screens.text(R.id.track_title));
    }

    /** A track that cannot be played: the service stops and its ERROR takes the title's place. */
    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // A single asset the package does not hold, so the service cannot play it.
        tracks = new String[][] {{"missing.wav"}, {"Gone"}, {""}, {"ASSET"}};
        start();
        screens.row(0).performClick();
        screens.runServices();
        assertTrue(audio.isStopped());
        // The title shows "Unable to play" followed by the track's title, and play is shown again.
        assertEquals("Unable to play Gone", screens.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShown() {
        start();
        screens.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screens.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // While repeating one track, the indicator shows the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screens.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        android.content.SharedPreferences modes = app.getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        // A new screen reads them back: the menu checks them.
        start();
        // The new screen's menu is prepared again, so its checked items come from the stored
        // modes.
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void setAsNotificationSound() throws Exception {
        // Registers the media provider SetRingtoneService inserts into; its rows are checked at
        // the end.
        SetRingtoneServiceTest.MediaRows media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaRows.class, "media");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        start();
        // The system settings step, then the storage permission.
        screens.passWriteSettingsStep(2, R.string.audio_context_menu_notification_sound);
        // This screen asks for storage with request code 2, and the result below goes back under
        // that code.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        screens.runServices();

        assertEquals("Low horn is now the notification sound", ShadowToast.getTextOfLatestToast());
        // The service inserted one media row, flagged as a notification sound.
        assertEquals(1, media.rows.size());
        assertTrue(media.rows.get(0).getAsBoolean(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        start();
        screens.longPress(0, R.string.audio_context_menu_share);
        // A row's share entry names that row; after row 2 plays, Share in the menu names Low horn.
        assertEquals("Listening to High horn", screens.sharedText());

        screens.row(2).performClick();
        screens.runServices();
        screens.menu(R.id.share);
        assertEquals("Listening to Low horn", screens.sharedText());
    }

    /** The screen's managed dialog; Robolectric drops it from the screen on removeDialog. */
    private Dialog dialog(int id) {
        return shadowOf(screen).getDialogById(id);
    }

    /**
     * Presses the info dialog's positive button and idles so the dismissal is handled before the
     * next long press.
     */
    private void closeInfo() {
        ((android.support.v7.app.AlertDialog) dialog(2)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String infoText(int id) {
        String text = AudioScreens.section(dialog(2), id);
        // A missing section becomes "", so the assertions compare with an empty string rather than
        // null.
        return text != null ? text : "";
    }

    /** The tags of an asset fill artist, album and year, through TrackInfoReadyCallback. */
    @Test
    public void trackInfoShowsTheTagsOfTheFile() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // With the transform above, every asset descriptor maps to this "asset" key, so the tags
        // are found for whatever asset the screen opens.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the progress dialog can be seen before
        // the info task finishes.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        start();
        screens.longPress(1, R.string.audio_context_menu_track_info);
        assertTrue(dialog(3) instanceof ProgressDialog);
        assertTrue(dialog(3).isShowing());

        // Running the one queued task and idling delivers its result: the progress dialog is
        // removed and the info dialog shows.
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, dialog(3));
        assertTrue(dialog(2).isShowing());
        assertEquals("Middle horn", infoText(R.id.title_text));
        assertEquals("Bus Band", infoText(R.id.artist_text));
        assertEquals("Telolet", infoText(R.id.album_text));
        assertEquals("2016", infoText(R.id.year_text));
        // An asset has no stream section, read here as "".
        assertEquals("", infoText(R.id.shoutcast_text));
        // The description comes from the shipped description array, not from the tags.
        assertEquals("A one-second tone at 440 Hz.", infoText(R.id.description_text));
    }

    /** Turned while an asset's info is fetched and the podcast playlist is expanded again: the info still shows. */
    @Test
    public void trackInfoOfAnAssetSurvivesATurnWhileThePlaylistIsExpanded() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus Band");
        // Column 0 is the asset whose info is asked for; column 1 is the feed that gives the
        // screen an expansion to run while turned.
        tracks = new String[][] {{"tone_high.wav", pages.url("/feed.xml")}, {"High horn", "Bus Cast"}, {"", ""}, {"ASSET", "PODCAST_FEED"}};
        pages.serve("/feed.xml", feed("Episode 1"));
        start();
        // 3 is the progress dialog.
        screens.turnWhileTrackInfoAndExpandRun(0, 3);
        assertEquals("Bus Band", AudioScreens.section(R.id.artist_text));
    }

    /** A live stream's status page, read by HtmlInfoTask for TrackResultListener. */
    @Test
    public void liveStreamInfoComesFromItsStatusPage() {
        tracks = new String[][] {{pages.url("/;stream.mp3")}, {"Bus Radio"}, {"On air"}, {"LIVE_STREAM"}};
        // The status values come back as the listener, peak, maximum and bitrate lines, and the
        // song is joined to the title after a blank line.
        pages.serve("/7.html", "<html><body>12,1,40,100,9,128,Telolet Song</body></html>");
        start();
        screens.longPress(0, R.string.audio_context_menu_track_info);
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
        // Two tracks: a stream whose status page is never served, and an asset.
        tracks = new String[][] {{pages.url("/;stream.mp3"), "tone_low.wav"}, {"Bus Radio", "Low horn"}, {"On air", ""},
                {"LIVE_STREAM", "ASSET"}};
        start();
        screens.longPress(0, R.string.audio_context_menu_track_info);
        // With no status page the fetch fails, yet the info dialog opens with the item's title;
        // one request is counted.
        assertEquals("Bus Radio", infoText(R.id.title_text));
        assertEquals(1, pages.requests.size());
        closeInfo();

        screens.longPress(0, R.string.audio_context_menu_track_info);
        // Still one request: the failure was kept, and the item's title and description show
        // without a fetch.
        assertEquals(1, pages.requests.size());
        assertTrue(dialog(2).isShowing());
        assertEquals("Bus Radio", infoText(R.id.title_text));
        assertEquals("On air", infoText(R.id.description_text));
        closeInfo();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The retriever throws for the asset, so the info request ends in a toast, the progress
        // dialog is removed and the info dialog is not shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        screens.longPress(1, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, dialog(3));
        assertFalse(dialog(2).isShowing());
    }
}
