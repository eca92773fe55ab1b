/*
 * Drives the Audio156603 screen end to end under Robolectric. Each test may first set replacement
 * arrays in tracks, then calls open() to start the screen from the launcher's list. It then acts
 * on rows, buttons, menus and long-press items and checks the views, the AudioService state,
 * stored preferences, toasts, broadcasts and the dialog sections. Setup runs before each open()
 * and gives every asset the same retriever data source. It also gives tracks a 90000 ms length and
 * clears the playlist manager's current playlist, so no playlist loaded by one test is current at
 * the start of the next.
 */
package com.dradario.teloletbuskekinian;

import static com.dradario.teloletbuskekinian.AudioScreens.dialog;
import static com.dradario.teloletbuskekinian.AudioScreens.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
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

/** The screen Audio156603, opened from the launcher, with the services it starts run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio156603Test {
    /**
     * Package prefix for the action, extra and preference names built in the tests.
     */
    private static final String P = "com.dradario.teloletbuskekinian.";
    /**
     * Prefix for the playlist manager's actions and broadcasts, as in PM + "action.LOAD".
     */
    private static final String PM = P + "Audio156603.PlaylistManager.";
    /** What the server sends, and the paths it was asked for. */
    @Rule
    public final AudioScreens.Pages pages = new AudioScreens.Pages();
    private Application app;
    private AudioService audio;
    /**
     * Rebuilt by every open(), so a test that opens twice checks the second screen through it.
     */
    private AudioScreens<Audio156603> screens;
    private Audio156603 screen;
    /** The four track arrays read in place of the shipped ones; null for those. */
    private String[][] tracks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every asset file the retriever is given is the data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The length every track reports: 90000 ms is 90 s, which the screen shows as "1:30" and
        // uses as the seek bar maximum.
        audio = AudioScreens.setUp(90000);
        // The current playlist is static, so it is cleared here before each test.
        Audio156603_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Opens the screen as the launcher does when its title is tapped. */
    private void open() {
        MainActivity launcher = LauncherTest.startFromLauncherIntent();
        // Finds the title's position in the launcher list; a missing title gives -1, and the click
        // would not open this screen.
        int index = LauncherTest.titles(launcher).indexOf(app.getString(R.string.Audio156603_activity_title));
        // The position is passed both as position and as id; parent and view are not needed for
        // the click.
        launcher.onItemClick(null, null, index, index);
        // Takes the intent the launcher started; tracks must be set before this call, and null
        // keeps the shipped arrays.
        screens = new AudioScreens<>(Audio156603.class, shadowOf(launcher).getNextStartedActivity(), audio, tracks);
        screen = screens.screen;
    }

    @Test
    public void theLauncherOpensItWithTheTracksOfItsArrays() {
        open();
        // The shipped arrays hold three tracks; rows 0 and 2 are the first and the last.
        assertEquals(3, screens.rowTitles().size());
        assertEquals("Two-note horn", screens.title(0));
        assertEquals("Long horn", screens.title(2));
        assertEquals("Telolet Malam", screen.getTitle().toString());
    }

    @Test
    public void aPodcastFeedIsLoadedExpandedAndSavedThroughItsManager() {
        // Enclosure URLs are built from this base, so the episodes are at "/episode1.mp3" and
        // "/episode2.mp3".
        String episode = pages.url("/episode");
        String feed = pages.serve("/feed.xml", "<rss><channel><title>Telolet FM</title><item><title>Episode 1</title><enclosure url=\"" + episode
                + "1.mp3\"/></item><item><title>Episode 2</title><enclosure url=\"" + episode + "2.mp3\"/></item></channel></rss>");
        // The four arrays are, as in every test here, sources, titles, descriptions and track
        // kinds, one entry per track.
        tracks = new String[][] {{feed}, {"Telolet FM"}, {""}, {"PODCAST_FEED"}};
        open();
        // The first service intent run while the screen opened is the playlist load.
        Intent load = screens.ran.get(0);
        assertEquals(PM + "action.LOAD", load.getAction());
        // The maximum age is 86400000 ms, which is 24 hours.
        assertEquals(86400000L, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        // Nothing saved yet: the manager expanded the feed, then saved it.
        assertEquals(2, screens.rowTitles().size());
        // Two items in the feed give two rows, in feed order.
        assertEquals("Episode 2", screens.title(1));
        // The expanded playlist is written to the app's files folder under this name.
        assertTrue(app.getFileStreamPath("Audio156603_playlist.json").exists());

        // Refresh asks the manager to expand the feed again instead of loading the saved copy.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(PM + "action.EXPAND", shadowOf(app).getNextStartedService().getAction());

        // Opened again, the screen loads the saved playlist.
        pages.server.stop(0);
        // Old broadcasts are cleared so that index 0 below is the first one from the second open;
        // the server is down, so the playlist can only come from the saved file.
        shadowOf(app).clearBroadcastIntents();
        open();
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Episode 1", screens.title(0));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() {
        open();
        screens.row(1).performClick();
        // The intent is peeked, not taken, so runServices can still start it.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals(audio.getPlayAction(), play.getAction());
        // The tapped row's position travels as the track index.
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        screens.runServices();

        assertTrue(audio.isPlaying());
        assertEquals("Three-note horn", screens.text(R.id.track_title));
        assertEquals("1:30", screens.text(R.id.time_total));
        assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // While a track plays, the play button is hidden and the pause button shows.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPausePreviousNextStopAndSeek() {
        open();
        screens.row(0).performClick();
        screens.runServices();
        screens.click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screens.click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // From row 0, next moves to row 1 and previous moves back to row 0.
        screens.click(R.id.next);
        assertEquals("Three-note horn", screens.text(R.id.track_title));
        screens.click(R.id.prev);
        assertEquals("Two-note horn", screens.text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag to 75000 ms would
        // call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 75000, true);
        // The main looper is run so that work posted by the listener is done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(75000, audio.getCurrentPosition());
        // 75000 ms is 75 s, shown as "1:15".
        assertEquals("1:15", screens.text(R.id.time_current));

        screens.menu(R.id.stop);
        assertTrue(audio.isStopped());
        // After stop, no track is named and the play button shows again.
        assertEquals(app.getString(R.string.no_track), screens.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShown() {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);
        // Shuffle starts off, so its color filter differs from the play button's; once on, the two
        // filters are equal.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        screens.click(R.id.indicator_shuffle);
        // The mode is stored as text under PLAYLIST_MODE in the "AudioActivity" preferences.
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        screens.click(R.id.indicator_repeat);
        // The first tap on the repeat indicator selects repeating one track.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu item sets all-tracks repeat, which is also stored as text.
        screens.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void aTrackBecomesTheAlarmSoundAfterBothPermissionSteps() {
        // The "media" provider is backed by the test rows that the ringtone service writes into.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaRows.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Row 2 is Long horn; the write-settings step comes first, and the storage permission
        // follows as the second step.
        screens.passWriteSettingsStep(2, R.string.audio_context_menu_alarm_sound);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        // The grant is answered with the request code that the screen used.
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        screens.runServices();
        // The last broadcast sent is the one checked, and it must be the ringtone service's
        // success.
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertEquals("Long horn is now the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamIsNeverSetAsASound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A source ending in "/;stream.mp3" of kind LIVE_STREAM is the live stream.
        tracks = new String[][] {{pages.url("/;stream.mp3")}, {"Radio"}, {""}, {"LIVE_STREAM"}};
        open();
        screens.longPress(0, R.string.audio_context_menu_notification_sound);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // The screen only shows the toast; no service is started for the stream.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharesATrackOrWhatIsPlaying() {
        open();
        screens.longPress(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Long horn", screens.sharedText());

        // With nothing playing, the share text falls back to the app name.
        screens.menu(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), screens.sharedText());
        // Once row 0 plays, sharing names that track.
        screens.row(0).performClick();
        screens.runServices();
        screens.menu(R.id.share);
        assertEquals("Listening to Two-note horn", screens.sharedText());
    }

    @Test
    public void trackInfoShowsTheArtistAlbumAndYearOfTheAsset() {
        // Metadata is keyed by "asset", the data source that setUp gives every asset file.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        open();
        screens.longPress(1, R.string.audio_context_menu_track_info);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Three-note horn", section(R.id.title_text));
        assertEquals("Bus", section(R.id.artist_text));
        assertEquals("Telolet", section(R.id.album_text));
        assertEquals("2017", section(R.id.year_text));
        // An asset has no stream status, so that section is absent.
        assertNull(section(R.id.shoutcast_text));
        // The description comes from the shipped description array.
        assertEquals("A third of a second each at 523, 659 and 784 Hz.", section(R.id.description_text));
    }

    /** Turned while an asset's info is fetched and the podcast playlist is expanded again: the info still shows. */
    @Test
    public void trackInfoOfAnAssetSurvivesATurnWhileThePlaylistIsExpanded() {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus");
        String feed = pages.serve("/feed.xml", "<rss><channel><item><title>Episode 1</title><enclosure url=\"" + pages.url("/1.mp3") + "\"/></item></channel></rss>");
        // Row 0 is an asset, and row 1 is the podcast feed that is expanded during the turn.
        tracks = new String[][] {{"horn_two_note.wav", feed}, {"Two-note horn", "Telolet FM"}, {"", ""}, {"ASSET", "PODCAST_FEED"}};
        open();
        // 3 is the progress dialog.
        screens.turnWhileTrackInfoAndExpandRun(0, 3);
        assertEquals("Bus", section(R.id.artist_text));
    }

    @Test
    public void aLiveStreamsStatusPageIsReadAgainOnlyWhileItIsGood() {
        // A status body of comma-separated fields; the checks below show 12 as listeners, 40 as
        // peak, 100 as maximum, 9 as unique, 128 as bitrate and the last field as the song.
        String good = "<html><body>12,1,40,100,9,128,Telolet Song</body></html>";
        // The status page is served at "/7.html" on the same server as the stream.
        pages.serve("/7.html", good);
        tracks = new String[][] {{pages.url("/;stream.mp3")}, {"Radio"}, {"Live bus horns"}, {"LIVE_STREAM"}};
        open();
        screens.longPress(0, R.string.audio_context_menu_track_info);
        // The stream's title and the current song are joined by a blank line.
        assertEquals("Radio\n\nTelolet Song", section(R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                section(R.id.shoutcast_text));
        assertEquals("Live bus horns", section(R.id.description_text));

        // A page that is no status page is remembered, and not read again.
        pages.serve("/7.html", "<html><body>Not here</body></html>");
        open();
        screens.longPress(0, R.string.audio_context_menu_track_info);
        // With no status page, only the track title is shown.
        assertEquals("Radio", section(R.id.title_text));
        assertNull(section(R.id.shoutcast_text));
        // A good page is served again, but the remembered result means it is not fetched.
        pages.serve("/7.html", good);
        screens.longPress(0, R.string.audio_context_menu_track_info);
        // Only the first two opens read the page; the third long-press adds no request.
        assertEquals(2, pages.requests.size());
    }

    @Test
    public void aMissingAssetShowsWhatTheTrackHoldsAndAFailedReadIsTold() {
        // The second asset is not in the assets, so only its array entries can be shown.
        tracks = new String[][] {{"horn_two_note.wav", "missing.wav"}, {"Two-note horn", "Lost horn"},
                {"", "Not in the assets."}, {"ASSET", "ASSET"}};
        open();
        screens.longPress(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Lost horn", section(R.id.title_text));
        // No metadata could be read, so there is no artist section.
        assertNull(section(R.id.artist_text));
        assertEquals("Not in the assets.", section(R.id.description_text));

        // From here on every asset read fails, and row 0 is an asset.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        screens.longPress(0, R.string.audio_context_menu_track_info);
        // The failure is reported as a toast instead of a dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No info dialog follows the progress dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
