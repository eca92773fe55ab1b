/*
 * Tests the Audio156601 screen with a fake AudioService whose tracks last 1000 ms and a
 * one-episode feed served to each test. open builds a fresh screen for given track arrays, or the
 * shipped ones on null, and returns the AudioScreens helper the tests tap, long-press and inspect.
 * The cases cover playback with the bold row following the service, feed expansion and reload
 * through the playlist manager, and the track-info dialog for an asset, a live stream and a
 * missing asset.
 */
package com.dradario.teloletbuskekinian;

import static com.dradario.teloletbuskekinian.AudioScreens.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The Audio156601 screen: its playlist, a tap that plays and its track-info dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio156601Test {
    private AudioService service;
    @Rule
    public final AudioScreens.Pages pages = new AudioScreens.Pages();

    @Before
    public void setUp() {
        // Each track reports 1000 ms; theBoldRowFollowsTheService relies on this to let a track
        // end.
        service = AudioScreens.setUp(1000);
        // Clears the manager's static playlist so a playlist from an earlier test is not reused.
        Audio156601_PlaylistManager.setCurrentPlaylist(null);
        pages.serve("/feed.xml", "<rss><channel><item><title>Episode 1</title>"
                + "<enclosure url=\"" + pages.url("/1.mp3") + "\"/></item></channel></rss>");
    }

    /**
     * Each call starts a new screen; tracks of null keeps the shipped arrays.
     */
    private AudioScreens<Audio156601> open(String[][] tracks) {
        return new AudioScreens<>(Audio156601.class, null, service, tracks);
    }

    @Test
    public void showsItsTracksAndATapPlaysOne() {
        AudioScreens<Audio156601> screen = open(null);
        assertEquals(Arrays.asList("Short low horn", "Short high horn"), screen.rowTitles());
        screen.row(1).performClick();
        screen.runServices();
        assertTrue(service.isPlaying());
        assertEquals("Short high horn", service.getNowPlayingText());
    }

    /** When the tapped track ends and the service goes on to the next, the bold row follows. */
    @Test
    public void theBoldRowFollowsTheService() {
        AudioScreens<Audio156601> screen = open(null);
        screen.row(0).performClick();
        screen.runServices();
        assertTrue(screen.isBold(0));
        // Idling 1100 ms, past the 1000 ms the track reports, lets row 0 end and the service move
        // on to row 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Short high horn", service.getNowPlayingText());
        assertTrue(screen.isBold(1));
        assertFalse(screen.isBold(0));
    }

    /** A podcast feed: not found by LOAD, expanded by the manager and saved; the next start loads it. */
    @Test
    public void expandsAPlaylistWithAFeedThroughItsManager() {
        String[][] tracks = {{"tone_low.wav", pages.url("/feed.xml")}, {"Short low horn", "Cast"}, {"", ""}, {"ASSET", "PODCAST_FEED"}};
        // The feed's one episode takes the feed row's place, after the asset.
        assertEquals(Arrays.asList("Short low horn", "Episode 1"), open(tracks).rowTitles());
        assertEquals("SAVED", RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.dradario.teloletbuskekinian.Audio156601.PlaylistManager", 0).getString("STATUS", null));

        // With the feed gone from the server, the second screen's rows can only come from the
        // saved playlist.
        pages.bodies.remove("/feed.xml");
        assertEquals(Arrays.asList("Short low horn", "Episode 1"), open(tracks).rowTitles());
    }

    /** An asset's tags fill artist, album and year (TrackInfoReadyCallback). */
    @Test
    public void trackInfoOfAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Opening the same asset gives the offset the screen's descriptor will have, so both map
        // to the same "asset at" key.
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio156601/playlist_626618_417767_156601/tone_high.wav");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bus");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        AudioScreens<Audio156601> screen = open(null);
        screen.longPress(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Short high horn Bus Telolet 2017", section(info, R.id.title_text) + " " + section(info, R.id.artist_text)
                + " " + section(info, R.id.album_text) + " " + section(info, R.id.year_text));
        assertNull(section(info, R.id.shoutcast_text));
    }

    /**
     * A live stream's status page fills the stream section. A page that is no status page fails
     * (TrackInfoErrorRunnable) and is kept (TrackResultListener), so asking again shows the
     * track's own info without a fetch (ShowTrackInfoRunnable).
     */
    @Test
    public void trackInfoOfALiveStream() {
        AudioScreens<Audio156601> screen = open(new String[][] {{pages.url("/;stream.mp3")}, {"Radio"}, {"On air"}, {"LIVE_STREAM"}});
        pages.serve("/7.html", "<html><body>12,1,40,100,9,128,Telolet Hits</body></html>");
        screen.longPress(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // This screen puts listeners, bitrate and the song in the stream section.
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nBitrate: 128 kbps\nTelolet Hits", section(info, R.id.shoutcast_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        pages.serve("/7.html", "<html><body>Welcome</body></html>");
        screen.longPress(0, R.string.audio_context_menu_track_info);
        // A page without status values fails into a toast, and getDialogById(3) returning null
        // shows the progress dialog was removed.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.screen).getDialogById(3));

        screen.longPress(0, R.string.audio_context_menu_track_info);
        // Still two fetches after three requests: the failed page is kept, and the third request
        // opens the track's own title and description.
        assertEquals(2, Collections.frequency(pages.requests, "/7.html"));
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", section(info, R.id.title_text));
        assertEquals("On air", section(info, R.id.description_text));
        assertNull(section(info, R.id.shoutcast_text));
    }

    /**
     * An asset that is not there: the progress dialog is taken down and a toast says so
     * (TrackInfoErrorRunnable).
     */
    @Test
    public void trackInfoOfAMissingAssetFails() {
        // A single asset that the package does not hold, so reading its info fails.
        AudioScreens<Audio156601> screen = open(new String[][] {{"missing.wav"}, {"Gone"}, {""}, {"ASSET"}});
        screen.longPress(0, R.string.audio_context_menu_track_info);
        assertNull(shadowOf(screen.screen).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
