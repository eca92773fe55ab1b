/*
 * Runs an Android screen that lists an audio playlist, drives a bound AudioService through start
 * intents, and shows transport controls, a seek bar, shuffle and repeat indicators and a
 * track-info dialog. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by Audio156600_PlaylistManager, whose broadcasts hand the result
 * to PlaylistManagerReceiver; syncPlaylist then merges it with the list the service may already be
 * playing. onStart binds the service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so broadcast-driven UI updates only arrive between those two
 * calls. Setting a track as ringtone, notification or alarm sound can pass through a
 * storage-permission request and the system write-settings screen, with pendingType and
 * pendingIndex carrying the choice across them.
 */
package com.dradario.teloletbuskekinian;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport and indicator button, and
 * TrackListAdapter calls back into it both when a row is tapped (onItemPlay) and when a row's
 * context menu is built (onCreateTrackContextMenu).
 */
public class Audio156600
        extends AndromoActivity
        implements View.OnClickListener,
                   TrackListAdapter.OnTrackClickListener,
                   TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Both colours are overwritten by applyTheme, which onCreate calls before any control is
     * tinted. mutedColor is derived from accentColor there, and the two are then read by the
     * shuffle and repeat indicator updates.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each entry encodes the action as its group id and the track index as its item id, and
     * onContextItemSelected decodes both. Groups 1 to 3 reuse the write-file request codes, so one
     * number names the action in the menu, in the permission request and in pendingType.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                      int index) {
        // With no playlist or an out-of-range index, nothing is added and the menu stays empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is only offered when an item exists at the index; otherwise
                // the header falls back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio. Notification and alarm entries only
            // depend on their flags, matching the rule setRingtone applies later.
            if (canSetRingtone && isPhoneDevice()) {
                menu.add(REQUEST_CODE_WRITE_FILE_FOR_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(REQUEST_CODE_WRITE_FILE_FOR_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(REQUEST_CODE_WRITE_FILE_FOR_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the return from the system write-settings screen opened by requestWriteSettings. If
     * permission is still missing, the pending choice is dropped. Otherwise the saved choice
     * resumes: for example, "alarm sound" on row 4 left pendingType 3 and pendingIndex 4, which
     * leads to setAudioAs(3, 4).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (!canWriteSettings()) {
                pendingType = -1;
                pendingIndex = -1;
            } else {
                if (pendingType != -1 &&
                    pendingIndex != -1) {
                    setAudioAs(pendingType, pendingIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The item id carries the track index and the group id the action. An id of -1 goes straight
     * to the superclass. Group 4 shares, 6 shows info, 11 and 12 download, 13 cancels a download,
     * 14 and 15 play, 16 pauses, 17 stops, 18 rewinds saved progress and 19 deletes the cached
     * file. An unknown group returns the superclass result without setting handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case REQUEST_CODE_WRITE_FILE_FOR_RINGTONE:
                    if (canSetRingtone) {
                        // On API 23 and later, writing system sound settings needs the
                        // write-settings grant. Without it, the user is asked first and the choice
                        // waits in pendingType and pendingIndex until onActivityResult.
                        if (canWriteSettings()) {
                            setAudioAs(REQUEST_CODE_WRITE_FILE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_CODE_WRITE_FILE_FOR_RINGTONE, index);
                        }
                    }
                    break;
                case REQUEST_CODE_WRITE_FILE_FOR_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setAudioAs(REQUEST_CODE_WRITE_FILE_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_CODE_WRITE_FILE_FOR_NOTIFICATION, index);
                        }
                    }
                    break;
                case REQUEST_CODE_WRITE_FILE_FOR_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setAudioAs(REQUEST_CODE_WRITE_FILE_FOR_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_CODE_WRITE_FILE_FOR_ALARM, index);
                        }
                    }
                    break;
                case 4:
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // getNowPlayingText returns an empty string for an item with
                                // neither title nor URI; the share then falls back to "listening
                                // to" plus the app name.
                                if (text.length() == 0) {
                                    String appName = AppDefaults.getAppName(this, defaultColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // The item is stored in pendingTrackItem before showDialog because
                // onPrepareDialog, not this method, reads it and starts the fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Only downloadable items that are not live streams are fetched. Without a bound
                // cache service, the same request is sent as a DOWNLOAD intent that starts the
                // service. Case 12 differs only by passing false where this case passes true, both
                // to download and as the AUTOPLAY extra.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                        intent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                        intent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. Without it, nothing happens, yet the
                // item still counts as handled.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the chosen row.
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Pause and stop act only when the service holds this same playlist and the chosen
                // row is its current track; for any other row, the selection is consumed without
                // effect.
                case 16:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setContinuePlaying(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setContinuePlaying(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the service's current track, this seeks to 0 and clears the cache's stored
                // progress. For any other row, only the stored progress is cleared, and only when
                // the cache service is bound. The list is redrawn only if one of these changes
                // happened.
                case 18:
                    if (audioService != null &&
                        playlist != null) {
                        boolean modified = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setContinuePlaying(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUriAt(index);
                                audioCacheService.setItemProgress(uri, 0);
                            }
                            modified = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUriAt(index);
                            audioCacheService.setItemProgress(uri, 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file either directly through the bound cache service or by
                // sending a DELETE intent that starts it.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached by every listed group, even when its guards made it do nothing, so the
            // superclass never sees those items.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the track-info and status state
     * from a saved bundle, then either starts an asynchronous playlist load (expandable playlists)
     * or builds the playlist at once from resource arrays. Theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio156600_activity_title);
        // The music controls come from a ViewStub. With NO_ID, the inflated root keeps the id its
        // own layout gives it instead of taking the stub's id.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons later
        // toggles their visibility; the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
           button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // defaultColor starts as 0xffffffff, which is -1 as an int, so on a fresh instance the
        // default style is always looked up here.
        if (defaultColor == -1) {
            defaultColor = AppDefaults.getDefaultStyle(this);
        }
        boolean startDownload = false;
        // Restores what onSaveInstanceState wrote. startDownload becomes true when an info fetch
        // was pending or the info dialog was open, which later forces a zero age for the playlist
        // load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            startDownload = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put straight back into the title view, so the title
            // survives rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // If the manager is already loading, no second load is started. Expandability is only
        // recomputed on a fresh start, because after recreation it came from the bundle. An
        // expansion in progress turns the refresh item into a spinner.
        if (Audio156600_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                             R.array.Audio156600_track_types,
                                                             R.array.Audio156600_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio156600_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        } else {
            // When nothing is loading, expandable playlists are loaded through the manager, and
            // the result arrives later through PlaylistManagerReceiver. Other playlists are built
            // synchronously below.
            playlistExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio156600_track_types,
                                                         R.array.Audio156600_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passed to the playlist manager as MAX_AGE_MILLISECS: one day.
                // The age becomes 0 when the instance is restored with a track-info fetch or
                // dialog in progress.
                long delay = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || startDownload) {
                    delay = 0L;
                }
                // On a fresh instance, the playlist field stays null until the PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast is handled.
                loadPlaylist(delay);
            } else {
                // Builds the playlist from the four parallel resource arrays, with the same path,
                // modes and class name that expandPlaylist uses, then shows it at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistPath = "Audio156600/playlist_626618_417767_156600";
                builder = builder.addTracks(this,
                        R.array.Audio156600_track_files,
                        R.array.Audio156600_track_titles,
                        R.array.Audio156600_track_descriptions,
                        R.array.Audio156600_track_types);
                builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                builder.shuffleMode = getShufflePreference();
                builder.repeatMode = getRepeatPreference();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch colour yet, so the accent comes from the toolbar theme.
        // onToolbarSwatchReady applies the theme again once a swatch is known.
        applyTheme(-1);
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and service reference, so
     * the released activity no longer holds them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * The share item is pinned as an always-visible action. The refresh item exists only when
     * needRefreshAction is set. If showProgressAction ran before the menu existed,
     * startProgressWhenReady is set, and the spinner is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Refresh saves the list's scroll position before re-expanding, so refreshList can scroll back
     * to it. The shuffle cases leave handled false, so those items also reach the superclass. The
     * repeat cases only count as handled when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This item never moves the list; it only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text, followed by a space and the current item's
            // URI when that URI is shareable. Without a service track, it falls back to the
            // playlist's current item, and finally to "listening to" plus the app name. A title
            // equal to the no_track string is not shared.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    String appName = AppDefaults.getAppName(this, defaultColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Check marks follow the stored preferences, not the playlist, so the menu shows what will be
     * restored. For example, a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single, and OFF
     * falls through to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShufflePreference();
                int submenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(submenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatPreference();
                int submenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = subMenu.findItem(submenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type (1, 2 or 3) that setAudioAs passed as requestCode, and
     * pendingIndex still holds the row. Each code maps to its RingtoneManager type. The pending
     * choice is cleared in every case, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[],
                                            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_FILE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_FILE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_FILE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists, the manager's status decides what happens on return: EXPANDED
     * expands again, and SAVED reloads with a one-day age limit. Any other status leaves the
     * current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio156600_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * the info dialog is open. The pending item is written only when non-null, so a restore
     * without it yields null and no fetch resumes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once, with bindRequested guarding against a second bind before
     * onServiceConnected sets serviceBound. It then registers each of the three receivers once and
     * refreshes the seek bar for whatever state the service is in.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dradario.teloletbuskekinian.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.dradario.teloletbuskekinian.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.dradario.teloletbuskekinian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.dradario.teloletbuskekinian.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.dradario.teloletbuskekinian.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.dradario.teloletbuskekinian.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.dradario.teloletbuskekinian.SetRingtoneService.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentfilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentfilter);
            }
        }

        updateSeekBar();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels any cache
     * sync. It unbinds when a bind was only requested, because bindService already registered the
     * connection. It then unregisters the receivers so no broadcast reaches a stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio156600_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the cached views makes them be found again. A null trackTitleView also makes the
        // next updateSeekBar reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideProgressAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playlist's state whenever the screen loses
        // focus, so refreshList can scroll back to the row.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final void onItemPlay(int index) {
        // A negative index coming from the adapter is ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A colour of -1 means no swatch colour, and the controls bar keeps its background. grayColor
     * is passed to applyTheme, where -1 again means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int grayColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(grayColor);
    }

    private Toast toast = null;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell it from the permission codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These three values serve at once as context-menu group ids, permission request codes and
     * pendingType values. setAudioAs and onRequestPermissionsResult map each one to a
     * RingtoneManager type.
     */
    private static final int REQUEST_CODE_WRITE_FILE_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_FILE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_FILE_FOR_ALARM = 3;
    /**
     * -1 in both means nothing is pending. setAudioAs and requestWriteSettings fill them, and they
     * are read back after the permission dialog or the settings screen returns.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private Playlist playlist;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingInstance;
    private static boolean enabled = true;
    private boolean pendingRefresh;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu;
     * showShareAction decides whether the share item stays in the options menu.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * True for expandable playlists; it keeps the refresh item in the options menu and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * then applies the spinner and showProgressAction clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * The last text put into the title view. It is saved across recreation, and Stopped and
     * now-playing broadcasts compare it with no_track to decide whether to blank the title.
     */
    private String statusText;

    /**
     * The runnable below applies blinkOn and then flips it, so successive timer ticks alternate
     * the current-time view between visible and invisible.
     */
    private boolean blinkOn = false;
    // Toggles the current time view on and off while playback is not running
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread, where dialogs and toasts may be touched.
     */
    private final Handler uiHandler = new Handler();
    private TextView trackTitleView;
    /**
     * Whether the track arrays describe a playlist the manager must load or expand; it decides
     * between async loading and direct building and is saved across recreation.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    private AudioCache cacheWatcher;


    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

    protected LinearLayoutManager layoutManager;

    private int displayRotation = -1;

    protected RecyclerView recyclerView;

    private CacheSyncTask cacheSyncTask;

    /**
     * Runs off the UI thread to reconcile the cache service's entries with the list. It clears
     * downloaded flags whose file is gone or whose caching is not allowed, starts queued downloads
     * when prefetch is allowed, marks stale PLAYING or STREAMING entries STOPPED and sets the
     * current item's state. owner must be set before execute, since every step reads its fields.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio156600 owner;

        @Override
        protected final Object doInBackground(Object ... params) {
            boolean modified = false;
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean allowDownload = NetworkPolicy.isCachingAllowed();
                boolean allowPrefetch = NetworkPolicy.isQueueingAllowed();
                if (owner.audioService != null) {
                    boolean playlistIsSame = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays a different list, the item comparison is made against
                    // AudioItem.empty(), and the current-item branch below is skipped anyway
                    // because playlistIsSame is false.
                    AudioItem currentAudioItem = playlistIsSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is tested on each item, so a cancel from onStop stops the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameItem(currentAudioItem);
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only when caching is allowed and
                                    // the file exists. For example, a file deleted from storage
                                    // gets its flag cleared, and the list is marked modified.
                                    boolean isCached = allowDownload && owner.isCachedFile(uri);
                                    if (!isCached) {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheItemState itemState = cacheItem.state;
                                // Queued entries start downloading here only when the network
                                // policy allows prefetch and the item is downloadable and not a
                                // live stream.
                                if (allowPrefetch && itemState == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {

                                            owner.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (itemState == CacheItem.CacheItemState.PLAYING ||
                                        itemState == CacheItem.CacheItemState.STREAMING) {
                                    // Any entry still shown as playing or streaming that is not
                                    // the service's current item of this list is reset to STOPPED.
                                    if (!playlistIsSame || !isCurrentAudioItem) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused. A
                            // stopped service leaves it unchanged.
                            if (playlistIsSame && isCurrentAudioItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        modified = true;
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        modified = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded-file check runs; play states
                    // are left untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isCached = allowDownload && owner.isCachedFile(uri);
                                    if (!isCached) {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * The list is redrawn only when the task finished uncancelled and at least one entry
         * changed.
         */
        @Override
        protected final void onPostExecute (Object param) {
            Boolean result = (Boolean)param;
            if (!isCancelled() && result != null && result.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ids of the two managed dialogs, passed to showDialog and removeDialog and told apart in
     * onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * The track-info fetch in flight. Dialog cancel, fetch completion and onDestroy clear it.
     */
    BaseTrackInfoTask infoTask;
    int trackInfoScrollY;
    /**
     * isNewUrl compares a URL against this value. A live stream whose URI equals it skips the
     * fetch, and its info is shown through Audio156600_ShowTrackInfoRunnable instead.
     */
    volatile String lastHtml;
    /**
     * Text shown in the info dialog's sections, saved across recreation. A null or empty value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. When non-null at save time, it makes onCreate treat a
     * fetch as in progress.
     */
    AudioItem pendingTrackItem;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in infoDialogView so
     * onPrepareDialog and onSaveInstanceState can reach its children. Both its OK and its cancel
     * clear showingTrackInfo. Cancelling the progress dialog stops the fetch and removes the
     * dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing, including the automatic reshow after recreation. For the info
     * dialog, it fills five sections, each a heading, a line and a text, and hides all three with
     * GONE when the value is empty. For the progress dialog, it starts the fetch for
     * pendingTrackItem, so every showing starts one.
     */
    @Override
    protected void onPrepareDialog(int dialogId,
                                    Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Sections are filled only while showingTrackInfo is true; otherwise the view keeps
            // what it last held.
            if (showingTrackInfo) {
                if (infoDialogView != null) {
                    TextView titleTextView = (TextView)infoDialogView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingText = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLineView = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingText != null) {
                            artistHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingText != null) {
                            artistHeadingText.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingText = infoDialogView.findViewById(R.id.album_heading);
                    View albumLineView = infoDialogView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingText != null) {
                            albumHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingText != null) {
                            albumHeadingText.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingText = infoDialogView.findViewById(R.id.year_heading);
                    View yearLineView = infoDialogView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingText != null) {
                            yearHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingText != null) {
                            yearHeadingText.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingText = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingText != null) {
                            shoutcastHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingText != null) {
                            shoutcastHeadingText.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingText = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingText != null) {
                            descriptionHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after this call returns and the new text is in place, rather than
                            // against the empty view.
                            ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView sv = scrollView;
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingText != null) {
                            descriptionHeadingText.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item, the posted runnable drops the progress dialog and shows the
            // unknown-track toast.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are looked up through HtmlInfoTask only when the URI differs from
                // lastHtml; an equal URI shows the info already known without a new request.
                if (item.type.isLiveStream()) {
                    String newUrl = item.uri;
                    boolean newLink = isNewUrl(newUrl);
                    if (newLink) {
                        pendingTrackItem = item;
                        HtmlInfoTask.ResultListener listener = new HtmlInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata result) {
                                // A null result clears the task at once. Removing the dialog and
                                // the toast are posted to the UI thread, since the callback may
                                // come from the task.
                                if (result != null) {
                                    showTrackInfo(item, result);
                                } else {
                                    infoTask = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                pendingTrackItem = null;
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Resources resources = getResources();
                                                String message = resources.getString(R.string.no_track_info_for_stream);
                                                String content = resources.getString(R.string.generic_toast_format, message);
                                                Toast.makeText(Audio156600.this, content, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }

                            // Heard before a failed result: a page that is no status page, or no
                            // page at all, is kept in lastHtml, so it is not fetched again.
                            @Override
                            public void onHtmlStatus(String uri, int status) {
                                new Audio156600_TrackResultListener(Audio156600.this, item).onHtmlStatus(uri, status);
                            }
                        };
                        // The task is stored before execute so a cancel of the progress dialog can
                        // stop it.
                        HtmlInfoTask task = new HtmlInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        uiHandler.post(new Audio156600_ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    // Non-live items read their metadata either from a packaged asset or from the
                    // remote URI. Both paths use the same listener, and a null result ends in the
                    // no_info_retrieved_for_track toast.
                    pendingTrackItem = item;
                    BaseTrackInfoTask.TrackInfoListener listener = new BaseTrackInfoTask.TrackInfoListener() {
                        @Override
                        public void onRequestCompletion(StreamMetadata result) {
                            if (result != null) {
                                // The metadata is wrapped in a TrackInfo and passed to
                                // Audio156600_TrackInfoReadyCallback together with the item.
                                TrackInfo info = new TrackInfo(result);
                                new Audio156600_TrackInfoReadyCallback(Audio156600.this, item).onInfoLoaded(info);
                            } else {
                                infoTask = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pendingTrackItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Resources resources = getResources();
                                            String message = resources.getString(R.string.no_info_retrieved_for_track, item.title);
                                            String content = resources.getString(R.string.generic_toast_format, message);
                                            Toast.makeText(Audio156600.this, content, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Asset items are opened through the asset manager. openFd throws IOException
                    // for a missing asset and for one stored compressed, which leads to the catch
                    // below.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetUrl = item.uri;
                            String folder = playlist != null ? playlist.assetFolder : "Audio156600/playlist_626618_417767_156600";
                            // Assets of a playlist with a folder live under that folder. Example:
                            // folder "music" and URL "a.mp3" open "music/a.mp3". Until a playlist
                            // that is still loading arrives, the screen's own folder is used.
                            if (folder != null && !"".equals(folder)) {
                                assetUrl = folder + "/" + assetUrl;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetUrl)});
                        } catch (IOException e) {
                            // On failure, the task and pending item are cleared at once, while the
                            // toast and dialog removal are posted to the UI thread.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       String message = getString(R.string.error_no_file_found_for_asset, item.uri);
                                       Toast.makeText(Audio156600.this, message, Toast.LENGTH_LONG).show();
                                   }
                                });
                                // Takes down the progress dialog, which the runnable above leaves.
                                uiHandler.post(new Audio156600_TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        // Any item that is not an asset is looked up by URI through
                        // RemoteTrackInfoTask.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Resources resources = getResources();
                            String message = resources.getString(R.string.no_info_retrieved_for_unknown_track);
                            String content = resources.getString(R.string.generic_toast_format, message);
                            Toast.makeText(Audio156600.this, content, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Can be called from fetch callbacks, so the fields are cleared at once and all dialog work is
     * posted to the UI thread. That work removes the progress dialog, fills the info fields,
     * resets the scroll to the top, marks the dialog as showing and opens it.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        infoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackMetadata(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The progress dialog is gone: the fetch it showed is over, so nothing is pending and a saved
     * state no longer asks for it again.
     */
    void hideTrackInfoProgress() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The fields just filled are shown from their top, not at the scroll offset of an earlier
     * track.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The next showDialog makes the info dialog anew, so it shows the new track in a fresh view
     * rather than in one kept from an earlier track.
     */
    void refreshTrackInfoDisplay() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * A null URL never counts as new. For example, with lastHtml equal to a stream's URI, that
     * same URI gives false, and any other non-null URI gives true.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band" and album "Live" give "Song
     * (Band, Live)", followed by a space and the URL when the item shows its URL. Without a title,
     * the URL alone is used. The result is wrapped in the listening_to string; with neither it is
     * empty, so the caller shares the app name.
     */
    private String getNowPlayingText(AudioItem item) {
        String displayText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                displayText = title;
                // More worked cases: year only gives "Song (1999)", album and year give "Song
                // (Live, 1999)", and artist only gives "Song (Band)".
                if (hasArtist || hasAlbum || hasYear) {
                    displayText += " (";
                    if (hasArtist) {
                        displayText += artist;
                        if (hasAlbum) {
                            displayText += ", " + album;
                        }
                        if (hasYear) {
                            displayText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        displayText += album;
                        if (hasYear) {
                            displayText += ", " + year;
                        }
                    } else if (hasYear) {
                        displayText += year;
                    }
                    displayText += ")";
                }
                if (item.hasShareableUri()) {
                    if (displayText.length() > 0) {
                        displayText += " ";
                    }
                    displayText += item.uri;
                }
            } else {
                // Without a title, the text is the URI; with an empty URI too, the method returns
                // an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    displayText = item.uri;
                }
            }
        }
        return displayText.length() > 0 ? getString(R.string.listening_to, displayText) : "";
    }

    /**
     * StreamMetadata.empty() is compared by reference, so only that shared instance counts as no
     * result. With a result, the fetched title follows the item title after a blank line, and the
     * stream-status lines are filled. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackMetadata(AudioItem item, StreamMetadata result) {
        String lineSeparator = System.getProperty("line.separator");
        if (result != null && result != StreamMetadata.empty()) {
            String title = result.getSongTitle();
            if (title.length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + title;
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus reads as online. The four lines after it add current and
            // unique listeners, peak, maximum and bitrate, each separated by the platform line
            // separator.
            String shoutcastDetails = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            shoutcastDetails += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            shoutcastDetails += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
            shoutcastDetails += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
            shoutcastDetails += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = shoutcastDetails;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL and any unknown mode reset the shuffle icon and tint it muted. SHUFFLE only tints
     * the icon with the accent colour and keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable shuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(shuffle);
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(defaultDrawable);
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list. The service's list is
     * reshuffled only when it does not already hold the same order as this one, so a list both
     * sides share is not shuffled twice. The mode is then stored under PLAYLIST_MODE, and commit
     * writes it synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_BASE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value. The cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Applies the mode to the service and the screen's list, updates the indicator and stores it
     * under REPEAT_MODE, where getRepeatPreference reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_BASE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only ONE_TRACK uses its own icon. OFF and unknown modes are tinted muted, and ALL_TRACKS
     * ends tinted with the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeat);
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable repeatOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(repeatOne);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeatAll);
                    indicator.setColorFilter(ThemeAttributes.getThemeColor(this,R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(defaultDrawable);
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the choice before asking. OK opens the system screen that grants this package
     * write-settings access, and the return comes to onActivityResult with code 50. Cancel, back
     * or any other button clears the pending choice.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dradario.teloletbuskekinian"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }

    /**
     * Hands a newly loaded list to the service while keeping its current track. If the service's
     * list is a different playlist, the method returns before setPlaylist, and the service keeps
     * its own list. Otherwise the index comes from the service's list, or else by item, or else by
     * URI. For example, a track the service plays that moved from row 5 to row 7 after expansion
     * is found at 7.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = playlist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied from the service so the list shows the same play or
                // pause state.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one instead of creating
     * another toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds an empty playlist with the same path, modes and class name as onCreate and hands it
     * to the manager. It then starts EXPAND with the resource array ids and the JSON file name,
     * asking for a save afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast, and
     * meanwhile the refresh item spins.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio156600_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistPath = "Audio156600/playlist_626618_417767_156600";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShufflePreference();
        builder.repeatMode = getRepeatPreference();
        builder.activityClassName = getClass().getName();
        Audio156600_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio156600_track_files);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio156600_track_titles);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio156600_track_descriptions);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio156600_track_types);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156600_playlist.json");
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressAction();
    }

    /**
     * Needs mounted external storage, a playlist and an item at the index. Live streams are
     * refused. A ringtone needs a phone radio, while notification and alarm sounds do not; for
     * example, choosing ringtone on a device without a radio shows the
     * unable_to_set_ringtone_on_wifi toast. The file work is left to SetRingtoneService, which
     * gets the item, asset folder and type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With storage permission granted, it acts at once and clears the pending choice. Otherwise
     * the choice stays pending: a rationale dialog comes first when the system asks for one, and
     * the request uses the type as its code, so onRequestPermissionsResult can resume it. A type
     * outside 1 to 3 does nothing.
     */
    private void setAudioAs(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case REQUEST_CODE_WRITE_FILE_FOR_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_FILE_FOR_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_FILE_FOR_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingType still equals the type passed to setAudioAs here,
                                // since only this dialog's own negative or cancel path resets it.
                                ActivityCompat.requestPermissions(Audio156600.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException. setRingtone is only given those three.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Play hands this playlist to the service and starts at its current index. Previous and next
     * go through the service only when it holds this list; otherwise they move the list's own
     * current row and redraw. The shuffle button toggles the stored mode, and the repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // For example, a playlist whose current index is 3 sends TRACK_INDEX 3;
                    // without a playlist, 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dradario.teloletbuskekinian.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentShuffleMode = getShufflePreference();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatPreference();
                switch (repeatMode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }

    /**
     * True while the info dialog is open. It is saved across recreation so onPrepareDialog refills
     * the reshown dialog, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * 0xffffffff is -1 as an int, the value onCreate tests before asking AppDefaults for a default
     * style. It is also passed to AppDefaults.getAppName for the share fallback text.
     */
    int defaultColor = 0xffffffff;

    /**
     * Puts the seek bar back to 0 and the time to "0:00", finding the seek bar first if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the timer only when the time view is known, and makes the view visible at the start
     * so blinking does not begin from a hidden state.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }
    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);

        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);

        }
    }

    /**
     * With -1, the accent comes from the toolbar theme's style and keeps its old value when the
     * theme attribute is missing; any other value becomes the accent. The muted colour is the
     * style's secondary colour, with the accent passed as its fallback, and equals the accent when
     * no theme resolves. The transport buttons and times get the accent; shuffle and repeat get
     * the muted colour.
     */
    private void applyTheme(final int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeAttributes.getColorFromStyle(ThemeAttributes.getThemeStyle(this, resId));
            }
        } else {
            accentColor = toolbarColor;
        }
        mutedColor = accentColor;
        int resId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {

            mutedColor = ThemeAttributes.getSecondaryColorFromStyle(ThemeAttributes.getThemeStyle(this, resId), accentColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);

        }
    }

    /**
     * Moves the seek bar and time from the service's position. A position of -1 shows "0:00". It
     * reschedules itself every 1000 ms only while the service reports playing, so the updates stop
     * by themselves after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        final String currentTime = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Takes the service from the binder's reference. If the service already holds a non-empty list
     * that is the same playlist, the screen adopts that object and gives it to the adapter, so
     * both show one current track and state. If the service holds no list or an empty one, it gets
     * this screen's list instead.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setContinuePlaying(false);
                            TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setContinuePlaying(false);
                    }
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }
            // Runs after any playlist swap so the indicators match the stored shuffle and repeat
            // preferences.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect, it keeps the cache service, marks it bound and passes CACHE_FILE to
     * requestCache. A disconnect clears the bound flag and cacheWatcher.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };
    private static final String CACHE_FILE = "Audio156600_cache.dat";

    private View infoDialogView;

    /**
     * age is sent as MAX_AGE_MILLISECS, for example DAY_IN_MILLIS, which is 86,400,000 ms. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.action.LOAD",
                null,
                this,
                Audio156600_PlaylistManager.class);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156600_playlist.json");
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }
    /**
     * PHONE_TYPE_NONE means the device has no voice radio, such as a Wi-Fi-only tablet. A missing
     * TelephonyManager is treated as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";


    /**
     * The stored name defaults to SEQUENTIAL. Enum valueOf throws for a name outside the enum and
     * never returns null, so the fallback to the playlist, the service and then SEQUENTIAL only
     * runs when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShufflePreference() {
        Playlist.ShuffleMode shuffleSetting = null;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_BASE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String shuffleModeName = sharedPreferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleSetting = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleSetting == null) {
            if (playlist != null) {
                shuffleSetting = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleSetting = audioService.getShuffleMode();
            } else {
                shuffleSetting = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleSetting;
    }

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Same rule as getShufflePreference, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatPreference() {
        Playlist.RepeatMode repeatSetting = null;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_BASE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatSetting = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatSetting == null) {
            if (playlist != null) {
                repeatSetting = playlist.repeatMode;
            } else if (audioService != null) {
                repeatSetting = audioService.getRepeatMode();
            } else {
                repeatSetting = Playlist.RepeatMode.OFF;
            }
        }
        return repeatSetting;
    }

    /**
     * Reads both stored modes and redraws the two indicators; called after the service connects
     * and after a new playlist arrives.
     */
    private void updateModeIndicators() {
        Playlist.ShuffleMode shuffleMode = getShufflePreference();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatPreference();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, which refreshList
     * scrolls back to. With a playlist, the playback state name and current index are saved too.
     * Nothing is written before layoutManager exists.
     */
    private void savePosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = Audio156600.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, so the list keeps
     * its view state. It then scrolls to the row savePosition stored last.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio156600));
            } else {
                TrackListAdapter listAdapter = (TrackListAdapter)adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }


    private static final String SHARED_PREFS_BASE_NAME = "com.dradario.teloletbuskekinian.AudioActivity";

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThis = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                isPlayingThis = true;
            }
        }
        return isPlayingThis;
    }

    /**
     * The index is set on the list first, and the item is then taken from the adapter. Only with
     * both an item and a service is the list handed over and a play intent sent with TRACK_INDEX.
     * Nulling trackTitleView makes updateSeekBar reload the title. An unbound service is bound
     * with the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            TrackListAdapter listAdapter = (TrackListAdapter)adapter;
            item = listAdapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setContinuePlaying(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio156600.this, audioService.getClass());
            intent.putExtra("com.dradario.teloletbuskekinian.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Always looks the seek bar up again, since onStop clears it. The bar is enabled only while
     * the service holds this list. Its maximum is the service's duration and its progress the
     * service's position, with -1 shown as "0:00". Drags seek the service only for this list,
     * while the time text follows the thumb in any case.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        final String currentTime = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(currentTime);

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");

                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormatter.formatTime(duration);
                        setTotalTime(totalTime);
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater only while playing; progressUpdater stops
                    // rescheduling itself when playing ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            final String currentTime = TimeFormatter.formatTime(progress);
                            setCurrentTime(currentTime);

                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is reported and the
     * service holds this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * False for an empty URL or an unbound cache service; otherwise true only when a file exists
     * at the path the cache service gives for the URL.
     */
    private boolean isCachedFile(String url) {
        boolean result = false;
        if (audioCacheService != null && url != null && url.length() > 0) {
            String filePath = audioCacheService.getItemPath(url);
            File file = new File(filePath);
            result = file.exists();
        }
        return result;
    }

    /**
     * Hands the current list to the manager and asks it to write the JSON file. Its PLAYLIST_SAVED
     * broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.action.SAVE",
                null,
                this,
                Audio156600_PlaylistManager.class);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156600_playlist.json");
        Audio156600_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Settings.System.canWrite exists from API 23 on. Older systems grant the write at install
     * time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Removes the spinner and forgets any request to show it later.
     */
    private void hideProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the refresh item is not yet created, the request is remembered in
     * startProgressWhenReady, and onCreateOptionsMenu applies it.
     */
    private void showProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private MenuItem refreshMenuItem;

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED maps the state
     * name through valueOf, which throws for a null or unknown name. The list is then redrawn so
     * row states match. Preparing and Stopped zero the progress, Playing refreshes the whole seek
     * bar, and Paused stops the blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isPlayingThisPlaylist();
            if (isPlaying) {
                if ("com.dradario.teloletbuskekinian.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.STATE");
                    intent.getIntExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            // On Stopped, the title is blanked unless it already shows no_track.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dradario.teloletbuskekinian.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.dradario.teloletbuskekinian.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        final String currentTime = TimeFormatter.formatTime(position);
                        setCurrentTime(currentTime);

                    }
                } else if ("com.dradario.teloletbuskekinian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text is blanked while the service
                    // is stopped and the title is not no_track; for example, a late title
                    // broadcast after Stopped does not bring the old title back.
                    String nowPlayingText = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.NOW_PLAYING_TEXT");
                    String trackTitle = "";
                    boolean hasTitle = false;
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        hasTitle = true;
                        trackTitle = nowPlayingText;
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    if (hasTitle && audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.dradario.teloletbuskekinian.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dradario.teloletbuskekinian.broadcast.ERROR".equals(action)) {
                    // For the ERROR broadcast, the service's message replaces the track title; a
                    // missing message leaves the title as it is.
                    String message = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dradario.teloletbuskekinian.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, merge it with
     * the service's list, redraw the list and indicators, and give it to the service when the
     * service had no list or the same one. LOADED also saves it back; EXPANDED hides the spinner.
     * NOT_LOADED starts an expansion. Among errors, only ERROR_EXPANDING is handled, by hiding the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                               Intent intent) {
            String action = intent.getAction();
            if ("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs against the old list before it is replaced. For example, a
                // service with no playlist counts as playing this one and receives the new list
                // below.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatSetting = getRepeatPreference();
                Playlist.ShuffleMode shuffleSetting = getShufflePreference();
                Playlist newList = Audio156600_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatSetting;
                    playlist.shuffleMode = shuffleSetting;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    // audioService is non-null here, since isPlaying can only be true after the
                    // null check above.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                        }
                    }
                }
            } else if ("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatSetting = getRepeatPreference();
                Playlist.ShuffleMode shuffleSetting = getShufflePreference();
                Playlist newList = Audio156600_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatSetting;
                    playlist.shuffleMode = shuffleSetting;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgressAction();
            } else if ("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS");
                if (code != null) {
                    // valueOf throws for a status name that is not in PlaylistStatus; a missing
                    // extra skips the switch entirely.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideProgressAction();
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

}
