/*
 * Exercises the Audio156600 screen through AudioScreens, with an AudioService whose tracks report
 * 1000 ms and a two-episode feed that a test's track can point at. Each test may set tracks, then
 * opens the screen, drives it by taps, clicks, menu items and context-menu entries, and runs
 * queued services. It then checks the rows, the service state, the preferences, the toasts and the
 * dialogs. The track-info tests follow the request through the progress dialog (id 3) to the info
 * dialog or a toast. In the live-stream case a failed status page is kept, so asking again opens
 * the item's own info without a fetch.
 */
package com.dradario.teloletbuskekinian;

import static com.dradario.teloletbuskekinian.AudioScreens.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;

/** The Audio156600 screen started as a user starts it, its services run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio156600Test {
    /**
     * Asset folder of the shipped tracks; trackInfoOfAnAsset opens tone_middle.wav from it to
     * learn the offset the screen's own descriptor will have.
     */
    private static final String FOLDER = "Audio156600/playlist_626618_417767_156600/";
    private Application app;
    private AudioService service;
    @Rule
    public final AudioScreens.Pages pages = new AudioScreens.Pages();
    private AudioScreens<Audio156600> screens;
    private Audio156600 screen;
    /** The track arrays the screen and its playlist manager read; null for the shipped ones. */
    private String[][] tracks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each track reports 1000 ms, shown as 0:01 and used as the seek bar's maximum.
        service = AudioScreens.setUp(1000);
        // Served for every test: the first episode has a description, the second none, and both
        // enclosures point at this same server.
        pages.serve("/feed.xml", "<rss><channel><title>Telolet Cast</title>"
                + "<item><title>Episode 1</title><description>The first</description><enclosure url=\"" + pages.url("/1.mp3") + "\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"" + pages.url("/2.mp3") + "\"/></item></channel></rss>");
    }

    private void open() {
        // Builds a fresh screen with the current tracks, or the shipped arrays when tracks is
        // null.
        screens = new AudioScreens<>(Audio156600.class, null, service, tracks);
        screen = screens.screen;
    }

    @Test
    public void showsItsTracks() {
        open();
        assertEquals(Arrays.asList("Low horn", "Middle horn", "High horn"), screens.rowTitles());
    }

    /** A podcast feed: loaded, not found, expanded by the manager from the feed and saved; Refresh expands again. */
    @Test
    public void expandsAPlaylistWithAFeed() {
        // Column 1 is the feed; the manager replaces it with its two episodes, so the rows read
        // the asset, then Episode 1 and Episode 2.
        tracks = new String[][] {{"tone_low.wav", pages.url("/feed.xml")}, {"Low horn", "Cast"}, {"", ""}, {"ASSET", "PODCAST_FEED"}};
        open();
        assertEquals(Arrays.asList("Low horn", "Episode 1", "Episode 2"), screens.rowTitles());
        assertTrue(app.getFileStreamPath("Audio156600_playlist.json").exists());
        // The manager's own preference file records STATUS as SAVED once the expanded playlist is
        // written.
        assertEquals("SAVED", app.getSharedPreferences("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager", 0).getString("STATUS", null));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.action.EXPAND", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void tappedTrackPlays() {
        open();
        screens.row(1).performClick();
        screens.runServices();
        // The tapped row's index, 1, becomes the service playlist's current index.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Middle horn", screens.text(R.id.track_title));
        assertEquals("0:01", screens.text(R.id.time_total));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsAndSeekBarDriveThePlayer() {
        open();
        // Play with no row tapped starts row 0.
        screens.click(R.id.play);
        assertEquals("Low horn", service.getNowPlayingText());
        screens.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screens.click(R.id.next);
        assertEquals("Middle horn", screens.text(R.id.track_title));
        screens.click(R.id.prev);
        assertEquals("Low horn", screens.text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A drag to 500 ms; here it is runServices that brings the service's position to 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        screens.runServices();
        assertEquals(500, service.getCurrentPosition());

        screens.menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.no_track), screens.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShown() {
        open();
        screens.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screens.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // While repeating one track, the repeat indicator shows the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        screens.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // After shuffle off and repeat all, both choices are in the shared AudioActivity
        // preferences as SEQUENTIAL and ALL_TRACKS.
        screens.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL ALL_TRACKS", app.getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", 0).getString("PLAYLIST_MODE", "")
                + " " + app.getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", 0).getString("REPEAT_MODE", ""));
    }

    /** Write-settings step, then the storage permission, then SetRingtoneService and its toast. */
    @Test
    public void trackBecomesTheAlarmSound() {
        // Registers the media provider that SetRingtoneService inserts into, and reports external
        // storage as mounted.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaRows.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        screens.passWriteSettingsStep(0, R.string.audio_context_menu_alarm_sound);
        // This screen asks for storage with request code 3, and the result below is sent back
        // under the same code.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Grants the permission on the application as well as in the result passed to the screen.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        screens.runServices();
        // The toast names row 0's title and the alarm sound.
        assertEquals("Low horn is now the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackAndWhatPlays() {
        open();
        // A row's share entry names that row; after row 2 plays, Share in the menu names what is
        // playing.
        screens.longPress(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Low horn", screens.sharedText());
        screens.row(2).performClick();
        screens.runServices();
        screens.menu(R.id.share);
        assertEquals("Listening to High horn", screens.sharedText());
    }

    /**
     * An asset's tags fill artist, album and year (TrackInfoReadyCallback); the stream section
     * stays hidden.
     */
    @Test
    public void trackInfoOfAnAsset() throws Exception {
        // The screen opens its own descriptor of the asset: an asset is told by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Opening the same asset gives the offset the screen's descriptor will have, so both map
        // to one "asset at" key and the tags below are found.
        AssetFileDescriptor file = app.getAssets().openFd(FOLDER + "tone_middle.wav");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        open();
        screens.longPress(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Middle horn", section(info, R.id.title_text));
        assertEquals("Bus Telolet 2017", section(info, R.id.artist_text) + " " + section(info, R.id.album_text) + " " + section(info, R.id.year_text));
        assertEquals(null, section(info, R.id.shoutcast_text));
        // The description comes from the shipped description array, not from the tags.
        assertEquals("A one-second horn at 440 Hz.", section(info, R.id.description_text));
    }

    /** Turned while an asset's info is fetched and the podcast playlist is expanded again: the info still shows. */
    @Test
    public void trackInfoOfAnAssetSurvivesATurnWhileThePlaylistIsExpanded() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every asset descriptor maps to "asset", so the artist is found after the turn whichever
        // descriptor is opened.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus");
        tracks = new String[][] {{"tone_low.wav", pages.url("/feed.xml")}, {"Low horn", "Cast"}, {"", ""}, {"ASSET", "PODCAST_FEED"}};
        open();
        // 3 is the progress dialog.
        screens.turnWhileTrackInfoAndExpandRun(0, 3);
        // The artist from the tags shows in the info dialog after the turn.
        assertEquals("Bus", section(R.id.artist_text));
    }

    /**
     * A live stream's status page fills the stream section. A page that is no status page ends in
     * a toast and is kept (TrackResultListener), so asking again opens the track's own info
     * without a fetch (ShowTrackInfoRunnable).
     */
    @Test
    public void trackInfoOfALiveStream() {
        tracks = new String[][] {{pages.url("/;stream.mp3")}, {"Radio"}, {"On air"}, {"LIVE_STREAM"}};
        open();
        // Served after the screen opens and before the long press that fetches it.
        pages.serve("/7.html", "<html><body>12,1,40,100,9,128,Telolet Hits</body></html>");
        screens.longPress(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // The title joins the track's title and the song with a blank line; the status values fill
        // the stream section.
        assertEquals("Radio\n\nTelolet Hits", section(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                section(info, R.id.shoutcast_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A page without status values replaces the one above; the fetch fails into a toast,
        // bringing the requests for /7.html to 2.
        pages.serve("/7.html", "<html><body>Welcome</body></html>");
        screens.longPress(0, R.string.audio_context_menu_track_info);
        assertEquals("No track info is available for this stream", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Collections.frequency(pages.requests, "/7.html"));

        // The third request shows the track's own info with no stream section, and the count stays
        // at 2, so no fetch was made.
        screens.longPress(0, R.string.audio_context_menu_track_info);
        assertEquals(2, Collections.frequency(pages.requests, "/7.html"));
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", section(info, R.id.title_text));
        assertEquals(null, section(info, R.id.shoutcast_text));
    }

    /**
     * An asset that is not there: the progress dialog is taken down and a toast says so
     * (TrackInfoErrorRunnable).
     */
    @Test
    public void trackInfoOfAMissingAssetFails() {
        // A single asset that the package does not hold.
        tracks = new String[][] {{"missing.wav"}, {"Gone"}, {""}, {"ASSET"}};
        open();
        screens.longPress(0, R.string.audio_context_menu_track_info);
        // The latest dialog is still the progress dialog object, but getDialogById(3) returning
        // null shows the screen removed it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
