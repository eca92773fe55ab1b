/*
 * Tests AudioService under Robolectric by sending it start commands and reading back what it
 * broadcasts and the state of its playlist. Before each test a service is created and bound, given
 * a two-track asset playlist, and set to start at track 0. command delivers an intent straight to
 * onStartCommand and then drains the main looper, so work the service posted has run before
 * anything is checked. broadcasts shortens each sent intent to its action's last segment plus one
 * extra, then clears the log, so each assertion sees only what came after the last one.
 */
package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action and extra name used here, e.g. P + "extra.TRACK_INDEX".
     */
    private static final String P = "com.dradario.teloletbuskekinian.";
    private Application app;
    private AudioService service;
    private Playlist tones;

    @Before
    public void bindWithTwoTones() {
        app = RuntimeEnvironment.getApplication();
        // Every source is a one-second track that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The test drives the instance the binder refers to, which is what a bound screen gets,
        // not simply the one built above.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
        tones = new Playlist.PlaylistExpander("Audio156598/playlist_626618_417767_156598", "Tones").addTracks(new String[] {"tone_low.wav", "tone_high.wav"},
                new String[] {"Low", "High"}, new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
        service.setPlaylist(tones);
        service.startIndex = 0;
        service.setContinuePlaying(false);
    }

    private void command(String action, int trackIndex) {
        // Idling afterwards runs whatever the command posted to the main thread before the caller
        // reads broadcasts.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts sent so far, as "ACTION extra", and forgets them. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the text after the last dot, so an action ending in ".TRACK_CHANGED" with
            // index 1 becomes "TRACK_CHANGED 1".
            String action = b.getAction().substring(b.getAction().lastIndexOf('.') + 1);
            // Extras are tried in the order STATE, TRACK_INDEX, NOW_PLAYING_TEXT; only the first
            // one found is kept, and a broadcast with none of them is dropped.
            if (b.hasExtra(P + "extra.STATE")) {
                sent.add(action + " " + b.getStringExtra(P + "extra.STATE"));
            }
            else if (b.hasExtra(P + "extra.TRACK_INDEX")) {
                sent.add(action + " " + b.getIntExtra(P + "extra.TRACK_INDEX", -1));
            }
            else if (b.hasExtra(P + "extra.NOW_PLAYING_TEXT")) {
                sent.add(action + " " + b.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void playsTheTrackAskedForThenWrapsWithRepeatAllAndPauses() {
        // Repeat all makes the end of the last track wrap around to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED High", "STATE_CHANGED Playing"), broadcasts());
        assertEquals(1, tones.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, tones.playbackState);
        assertEquals(1000, service.getDuration());

        // The last track ends: repeat all goes back to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Advancing the clock by the one-second length ends track 1; the wrap to index 0 repeats
        // the same four broadcasts in the same order.
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Low", "STATE_CHANGED Playing"), broadcasts());
        assertEquals(0, tones.getCurrentIndex());

        // Pause takes no track, so -1 is sent.
        command(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), broadcasts());
        assertTrue(service.isPaused());
        // Play on the paused track resumes it.
        command(service.getPlayAction(), 0);
        // Resuming sends only the state change, with no track change, preparing or text broadcast.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), broadcasts());
    }

    /** A screen stopped, by a turn say, before AudioService's connection arrives releases its bind, and binds again when started. */
    @Test
    public void aScreenStoppedBeforeTheServiceConnectsReleasesItsBind() {
        // The real service is bound first so that each screen's bindService finds a binder.
        AudioScreens.bindAudioService();
        for (Class<? extends Activity> screen : Arrays.asList(Audio156598.class, Audio156600.class, Audio156602.class, Audio156603.class)) {
            List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
            int before = bound.size();
            // create, start and stop run back to back without idling, so the connection has not
            // arrived when the screen stops; the count of bound connections must then be back
            // where it began.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create().start().stop();
            assertEquals(screen.getSimpleName(), before, bound.size());
            controller.start();
            // Starting again must add exactly one bind.
            assertEquals(screen.getSimpleName(), before + 1, bound.size());
            controller.stop();
            // Idling after the stop lets posted work finish before the next screen is tried.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
