package com.dradario.teloletbuskekinian;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the playlist's asset folder, and
 * files and URLs. A screen binds to it to hand over its playlist, which both then share, and to
 * read its state; it starts it with PLAY (TRACK_INDEX), PAUSE, STOP, PREV and NEXT. When a track
 * ends the next one follows by the playlist's repeat and shuffle modes. Every change is broadcast:
 * STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The screens read the names back with valueOf, so they keep their mixed case. */
    enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.dradario.teloletbuskekinian.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dradario.teloletbuskekinian.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dradario.teloletbuskekinian.audio.action.STOP";
    private static final String ACTION_PREV = "com.dradario.teloletbuskekinian.audio.action.PREV";
    private static final String ACTION_NEXT = "com.dradario.teloletbuskekinian.audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = "com.dradario.teloletbuskekinian.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dradario.teloletbuskekinian.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dradario.teloletbuskekinian.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dradario.teloletbuskekinian.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.dradario.teloletbuskekinian.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.dradario.teloletbuskekinian.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dradario.teloletbuskekinian.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.dradario.teloletbuskekinian.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.dradario.teloletbuskekinian.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dradario.teloletbuskekinian.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.dradario.teloletbuskekinian.extra.ERROR_MESSAGE";

    /**
     * The track PLAY starts with when its TRACK_INDEX names none and no track is paused. The
     * screens set it to 0 whenever they hand over a playlist.
     */
    public int startIndex;
    /** Whether PREV and NEXT also start the track they move to when no track is loaded. */
    private boolean continuePlaying;
    private Playlist playlist;
    /** The repeat mode while there is no playlist to hold it. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** Echoed in STATE_CHANGED as the screens sent it. */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_PREV.equals(action)) {
                skip(false);
            }
            else if (ACTION_NEXT.equals(action)) {
                skip(true);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the playlist itself, not a copy, so the screen and the service share its cursor. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlaying(boolean continuePlaying) {
        this.continuePlaying = continuePlaying;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: its position and duration can be read. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track comes over the network rather than from a file of the device. */
    public boolean isStreaming() {
        return hasTrack() && currentItem.hasShareableUri();
    }

    /** The track loaded or being prepared, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track, its uri when it has none, or "" without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** In milliseconds; -1 without a prepared track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 without a prepared track or for a live stream. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Resumes the paused track when TRACK_INDEX names it or no track. Otherwise starts the track
     * named, or startIndex when the index names none.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (state == PlaybackState.Paused
                && (!playlist.isValidIndex(index) || AudioItem.areSame(playlist.getItem(index), currentItem))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        startTrack(playlist.isValidIndex(index) ? index : startIndex);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    /**
     * Moves along the play order. The track moved to plays when a track was loaded or when
     * continuePlaying asks for it; otherwise only the cursor moves, and the unchanged state is sent
     * too, since some screens redraw their rows only on STATE_CHANGED.
     */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        int before = playlist.getCurrentIndex();
        if (forward) {
            playlist.advance(Playlist.PlaylistTrigger.MANUAL);
        }
        else {
            playlist.previous();
        }
        int index = playlist.getCurrentIndex();
        if (index != before) {
            if (state != PlaybackState.Stopped || continuePlaying) {
                startTrack(index);
            }
            else {
                send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
                setState(state);
            }
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(playlist.assetFolder) ? item.uri : playlist.assetFolder + "/" + item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            player.prepareAsync();
        }
        catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Stops on a track that cannot be played; the message follows the state, so it stays shown. */
    private void fail() {
        release();
        setState(PlaybackState.Stopped);
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendNowPlayingText() {
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
