/*
 * Shows one audio playlist in a list with a playback bar, and drives AudioService,
 * AudioCacheService, Audio156602_PlaylistManager and SetRingtoneService through a binding, service
 * references and intents. onStart binds AudioService and registers three receivers, and onStop
 * undoes all of it, so the binding and the broadcasts last from onStart to onStop. A fixed
 * playlist is built in onCreate from resource arrays. An expandable one is loaded or expanded by
 * the playlist manager, whose broadcasts replace the playlist field and hand it to the service.
 * Playback state comes back by broadcast and updates the seek bar, title and buttons, while
 * shuffle and repeat modes persist in shared preferences.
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
import android.graphics.PorterDuff;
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
 * Takes clicks from the playback bar buttons in onClick, and row taps and row context menus from
 * TrackListAdapter in onItemPlay and onCreateTrackContextMenu; updateAdapter passes this activity
 * as the adapter's first three arguments for those roles.
 */
public class Audio156602 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * The playlist this screen lists and controls. onServiceConnected can replace it with the
     * service's own instance, and PlaylistManagerReceiver with the manager's result, so each
     * replacement must also reach the adapter, as both paths do through setPlaylist or
     * updateAdapter.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private String statusText;
    private int accentColor;
    private CacheSyncTask cacheSyncTask;
    private AudioCache currentCacheSession;
    private Toast toast = null;
    /**
     * applyThemeColors recomputes both colors, first from onCreate and again from
     * onToolbarSwatchReady. There normalIconColor tints play, pause, previous, next and the text
     * views, and activeIconColor tints shuffle and repeat.
     */
    private int normalIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;
    /**
     * -1 means no theme has been chosen yet; onCreate then takes AppDefaults.getDefaultStyle, and
     * the share fallback text passes the value to AppDefaults.getAppName.
     */
    int themeResId = -1;
    private AudioService audioService;
    /**
     * serviceBindRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound. onStart therefore does not bind a second time while a connection is pending,
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) and the track position that are waiting
     * on a permission round trip; -1 in both means nothing is pending. onActivityResult and
     * onRequestPermissionsResult read them back, and they are cleared whenever the request ends or
     * is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * These five flags start true and are only read here: the ringtone, notification, alarm and
     * share entries of the track context menu, and the share action of the toolbar menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when Playlist.isExpandable finds that the track arrays need the playlist manager. It
     * decides whether onRestart reloads and whether onStop saves to file, and it is kept in the
     * saved state so a recreation during loading keeps it.
     */
    private boolean playlistExpandable;
    /**
     * When true at the moment the service connects or the adapter is updated, track 0 starts
     * playing; in updateAdapter only if the service is stopped, or paused on another playlist.
     * Each path clears it afterwards, and onCreate resets it to false.
     */
    private boolean needsRefresh;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is restored from the saved state.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    /**
     * Each blinkTimer tick applies the visibility chosen by the current value and then flips it,
     * so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * State of the track info dialog (id 2). showingTrackInfo is true from showTrackInfo until the
     * dialog's OK or cancel. The strings and the scroll offset are what onPrepareDialog shows, and
     * all of them pass through onSaveInstanceState so the dialog comes back filled after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3, or null when no request runs.
     * It is saved as a parcelable, and its presence on restore makes onCreate treat the track info
     * as still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    BaseTrackInfoTask<?> metadataTask;
    /**
     * The last live-stream uri whose status page was bad or missing; isNewBadHtml skips fetching
     * that uri again. It is volatile so a write from another thread is seen on the main thread,
     * and it is kept in the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run
     * there; showing and removing the info dialogs is posted through it when the trigger comes
     * from a task callback.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Reconciles this screen with the playback service once it is bound; onStart and playTrack
     * bind with this connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // anything else fails the cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar and buttons are refreshed first, so they show the service's current
            // track even when the playlist checks below change nothing.
            updateSeekBar();

            // A service that is already paused when the screen binds gets the blinking time
            // display, just as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases. The service holds this same playlist, so its instance, with the
                // live current index, replaces ours in the field and in the adapter. It holds a
                // different non-empty playlist, which is left playing untouched. Or it holds none
                // or an empty one, so ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is zeroed and auto-resume turned off whenever the activity
                        // hands the service a list or takes control of it, as in the other places
                        // below.
                        audioService.startIndex = 0;
                        audioService.setContinuePlaying(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setContinuePlaying(false);
                }

                // needsRefresh asks for track 0 to start once a service exists; clearing it keeps
                // a later reconnect from starting it again.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // The indicators show the modes stored in shared preferences, because getShuffleMode
            // and getRepeatMode read preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // a null check on that field alone does not show whether the service is connected.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is told to load Audio156602_cache.dat; the cache menu
            // actions and CacheSyncTask then query it through audioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.loadCache("Audio156602_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache service also drops the cache session.
            cacheServiceBound = false;
            currentCacheSession = null;
        }
    };

    /**
     * Drives the blinking time display while paused. A Paused state, a paused service at bind
     * time, or a paused service after a playlist load starts it; Preparing, Playing and Stopped
     * stop it and force the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once per second. Each run reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends by itself on pause or stop and
     * updateSeekBar restarts it. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemPlay(int position) {
        // Negative positions, such as -1, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry carries its action in the group id and the track position in the item id, which
     * onContextItemSelected decodes. Nothing is added when there is no playlist or the position is
     * invalid.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                // Track info (group 6) is offered only for a readable item. Without one the header
                // falls back to a generic title, but the sound and share entries are still added.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs a phone radio, which saveItemAsSound checks again
                // before it starts the ringtone service.
                if (ringtoneMenuEnabled && hasCellularRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateTrackContextMenu, and the group id picks
     * the action. Groups without a case, and the -1 item id, go to the superclass. The sound
     * entries only start the permission chain, and the sound is applied once both permissions are
     * held.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 share one chain: WRITE_SETTINGS first (granted outright before
                    // Android M), then storage. The group number also serves as the permission
                    // request code, so the result can pick the sound type.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // shareIntent stays null when the playlist or the item is missing, so only
                        // the error toast appears and no share activity starts.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String trackText = buildNowPlayingText(shareItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppDefaults.getAppName(this, themeResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            // Both kinds of item go through dialog 3. onPrepareDialog picks the
                            // loader for the item type, and its listener replaces the dialog with
                            // dialog 2 when the result arrives.
                            if (!trackInfoItem.type.isLiveStream()) {
                                pendingTrackItem = trackInfoItem;
                                showDialog(3);
                            } else {
                                pendingTrackItem = trackInfoItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Groups 11 and 12 both download a downloadable track that is not a live stream,
                // 11 with the third argument and the AUTOPLAY extra true, 12 with false. When the
                // cache service is not bound, the same request goes out as a DOWNLOAD intent that
                // starts the service.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling uses only the bound cache service; when it is not bound the entry
                // does nothing.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem stopItem = playlist.getItem(position);
                            if (stopItem != null) {
                                audioCacheService.cancelDownload(stopItem.uri);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen position.
                case 14:
                    playTrack(position);
                    break;

                case 15:
                    playTrack(position);
                    break;

                // Pause (16) and stop (17) act only when the service plays this playlist and the
                // chosen row is its current track; startIndex and auto-resume are reset before the
                // service intent is sent.
                case 16:
                    if (audioService != null) {
                        boolean isCurrentItem = false;

                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                isCurrentItem = playlist.isCurrentIndex(position);
                            }
                        }

                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setContinuePlaying(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        boolean isCurrentItem = false;

                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                isCurrentItem = playlist.isCurrentIndex(position);
                            }
                        }

                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setContinuePlaying(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Restarting resets the saved progress of the chosen track to 0 in the cache. The
                // current track is also sought to 0 in the service, and the list is redrawn even
                // without the cache service; any other track is reset only through the cache
                // service.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentItem = false;
                            boolean needsUpdate = false;
                            Playlist servicePlaylist = audioService.getPlaylist();

                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                isCurrentItem = playlist.isCurrentIndex(position);
                            }

                            if (isCurrentItem) {
                                audioService.startIndex = 0;
                                audioService.setContinuePlaying(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUriAt(position), 0);
                                }

                                needsUpdate = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUriAt(position), 0);
                                    needsUpdate = true;
                                }
                            }

                            if (needsUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deleting goes through the bound cache service or, when it is unbound, through a
                // DELETE intent with the uri; the track itself stays in the playlist.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", deleteItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the playback bar and the list, restores the saved state, then either builds the
     * playlist at once or leaves it to the playlist manager, so the playlist and the service can
     * both be absent until broadcasts or the service connection arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio156602_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of the
            // stub's id. onToolbarSwatchReady finds the controls by R.id.music_controls, so that id
            // has to come from the inflated layout.
            controlsStub.setInflatedId(View.NO_ID);
            View stubView = controlsStub.inflate();

            if (stubView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Every playback bar button goes to onClick, which tells them apart by view id; buttons
        // missing from the layout are skipped.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because unlike the buttons it is used without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = AppDefaults.getDefaultStyle(this);
        }

        boolean waitingForTrackInfo = false;

        // The keys mirror onSaveInstanceState. A saved pending item means the info request was
        // still running when the activity went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                waitingForTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;

        // When the playlist manager is not already loading, an expandable playlist is requested
        // from it and arrives later by broadcast, while a fixed one is built here from the four
        // track arrays and bound to the list at once.
        if (!Audio156602_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio156602_track_types, R.array.Audio156602_track_files);

            if (playlistExpandable) {
                // While the track info dialog is showing or pending, 0 is passed instead of the
                // one-day limit.
                loadPlaylist(showingTrackInfo || waitingForTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
                needRefreshAction = true;
            } else {
                // The expander gets the screen's asset folder, then the track arrays; the expander
                // returned by addTracks carries the modes and the activity class name into build.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistPath = "Audio156602/playlist_626618_417767_156602";

                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio156602_track_files,
                        R.array.Audio156602_track_titles,
                        R.array.Audio156602_track_descriptions,
                        R.array.Audio156602_track_types);
                trackBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();

                updateAdapter();
            }
        } else {
            // A load is already running, so none is started here. Without saved state,
            // expandability is worked out again for the refresh item.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio156602_track_types, R.array.Audio156602_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the playlist manager is busy, show the refresh progress.
            if (Audio156602_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Make the volume keys control the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon colors from the toolbar theme;
        // onToolbarSwatchReady repeats the call later with the swatch's title color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two info dialogs: 2 shows the fetched details and 3 is the spinner while
     * fetching. Their content is filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both ways of closing clear showingTrackInfo, so onPrepareDialog and
                    // onSaveInstanceState treat the dialog as closed.
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs abandons it: the task is cancelled and the pending
                // item dropped, so nothing is saved for a restart, and removeDialog discards the
                // dialog so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Leaving the foreground stores the list scroll position and the playlist's state in
     * preferences, which updateAdapter reads back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The pending item is saved only when it is set, and onCreate treats its presence as a running
     * request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        // startProgressWhenReady records a spinner request made before the refresh item existed, so
        // onCreateOptionsMenu can show the spinner after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On coming back from stopped, an expandable playlist is refreshed according to the manager's
     * status. EXPANDED runs the expansion again with the spinner, SAVED reloads the file with the
     * one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload an expandable playlist according to the playlist manager's status.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Audio156602_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a binding exists or is pending. The intent carries the START
        // action and player type 0, the same extra the play button sends.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent bindIntent = new Intent("com.dradario.teloletbuskekinian.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is non-null exactly while that receiver is registered, which keeps
        // onStart and onStop paired across repeated start and stop cycles.
        if (audioReceiver == null) {
            // AudioServiceReceiver gets five service broadcasts: state, now-playing text,
            // position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.dradario.teloletbuskekinian.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradario.teloletbuskekinian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradario.teloletbuskekinian.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradario.teloletbuskekinian.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradario.teloletbuskekinian.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradario.teloletbuskekinian.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // PlaylistManagerReceiver gets the manager's loaded, not-loaded, saved, expanded and error
        // results.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not connected yet, this only disables the seek bar; onServiceConnected
        // refreshes it again.
        updateSeekBar();
    }

    /**
     * Stopping saves an expandable playlist through the manager unless a save is already running,
     * cancels the cache sync, unbinds, unregisters all three receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio156602_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With titleView dropped, the next updateSeekBar fetches the now-playing text again, and
        // seekBar is looked up again there in any case.
        titleView = null;
        seekBar = null;

        // This also resets startProgressWhenReady, so the spinner does not come back after the
        // stop.
        hideRefreshProgress();
    }

    /**
     * A running info task is cancelled and audioService is dropped; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. SEQUENTIAL maps to shuffle off and any other shuffle mode to on; a repeat mode
     * without a case maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);

        if (shuffleParent != null) {
            SubMenu shuffleMenu = shuffleParent.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = shuffleMenu.findItem(id);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);

        if (repeatParent != null) {
            SubMenu repeatMenu = repeatParent.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(id);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. The title
        // falls back to track_has_no_title when empty; each other field shows its heading, divider
        // line and text only when non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would act on the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams read the station status
            // page unless the uri is the one in lastBadHtml, in which case the item is shown
            // without fetching. Files read their tags from an asset or a remote uri. With nothing
            // pending, the spinner is removed.
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingTrackItem.uri)) {
                        final AudioItem item = pendingTrackItem;

                        // TrackResultListener shows the result and keeps a uri whose status page
                        // is bad or missing in lastBadHtml.
                        HtmlInfoTask task = new HtmlInfoTask(new TrackResultListener(this, item));

                        metadataTask = task;
                        task.execute(new String[]{pendingTrackItem.uri});
                    } else {
                        // Posted to the handler, so it runs after onPrepareDialog returns.
                        handler.post(new ShowTrackInfoRunnable(this, pendingTrackItem));
                    }
                } else {
                    final AudioItem item = pendingTrackItem;
                    BaseTrackInfoTask.TrackInfoListener listener = new BaseTrackInfoTask.TrackInfoListener() {
                        public void onRequestCompletion(StreamMetadata result) {
                            // A file brings its tags, which TrackInfoReadyCallback shows. A file
                            // that could not be read ends the request with an error toast.
                            if (result != null) {
                                TrackInfo info = new TrackInfo(result);
                                new TrackInfoReadyCallback(Audio156602.this, item).onInfoLoaded(info);
                            } else {
                                metadataTask = null;
                                pendingTrackItem = null;
                                handler.post(new TrackInfoErrorRunnable(Audio156602.this));
                            }
                        }
                    };

                    // Assets are opened here on the main thread and only the descriptor goes to
                    // the task; remote files are read by RemoteTrackInfoTask from the uri.
                    if (pendingTrackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        metadataTask = task;

                        try {
                            String baseUri = pendingTrackItem.uri;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder "songs" and uri "a.mp3" open "songs/a.mp3". Until a playlist
                            // that is still loading arrives, the screen's own folder is used.
                            String playlistFolder = playlist != null ? playlist.assetFolder : "Audio156602/playlist_626618_417767_156602";

                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                baseUri = playlistFolder + "/" + baseUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(baseUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{pendingTrackItem.uri});
                    }
                }
            } else {
                // Nothing is pending, so the spinner is removed; posting lets showDialog finish
                // first.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when the share action is
     * off. The refresh item is kept only when needRefreshAction is set and refreshMenuItem is null
     * otherwise, so showRefreshProgress then only records the request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        int itemId = item.getItemId();

        switch (itemId) {
            // Refresh stores the list state first, then asks the manager to expand the playlist
            // again with the spinner showing.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Sharing prefers what the service is playing: listening_to around its now-playing
            // text, unless that is empty or the no_track text, then its uri when shareable.
            // Without a service track, the local current item goes through buildNowPlayingText.
            // Empty text falls back to the app name.
            case R.id.share:
                String trackText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // If we have a title, build the "now playing" string.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }

                        trackText = trackText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppDefaults.getAppName(this, themeResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // The repeat items report unhandled when there is no playlist, so the superclass gets
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    selected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    selected = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    selected = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
                break;

            default:
                selected = false;
                break;
        }

        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the local playlist to the service and asks it to play the playlist's
            // current index, or 0 when there is no playlist; auto-resume is left as it was.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Restart the audio service with the current track selected
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dradario.teloletbuskekinian.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Skipping goes to the service only while it plays this playlist. Otherwise only
                // the local current index moves and the list is redrawn, and nothing starts
                // playing.
                if (isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change shows a toast and is stored in
                // preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 means no swatch: the bar keeps its background, but the icon colors are still recomputed
     * from titleTextColor, which may itself be -1 to use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteSwatch, int titleTextColor) {
        if (paletteSwatch != -1) {
            accentColor = paletteSwatch;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(accentColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used to open the system write-settings screen. On return
        // canWriteSettings is checked again, and resultCode is not used. If the permission is now
        // granted, the pending sound action moves on to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound menu groups, which applyWithStoragePermission uses as
     * codes. A grant saves the item at pendingItemId as the matching sound type, and a denial or
     * an empty result does nothing. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the share text from the title, then artist, album and year in parentheses, then the
     * uri if it is shareable. For example, title "Song", artist "Band" and album "Live" give "Song
     * (Band, Live)" followed by the uri. Without a title only the uri is used. The result is
     * wrapped in the listening_to string; with neither it is empty, so the caller shares the app
     * name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details join in the order artist, album, year with commas, each only when
                // non-empty: title "Song" with only album "Live" gives "Song (Live)", and with
                // artist "Band" added gives "Song (Band, Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;

                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            } else {
                title = "";
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Second step of the sound chain, reached once WRITE_SETTINGS is held. The pending pair is
     * stored first, because the permission result arrives later in onRequestPermissionsResult.
     * Without storage permission a rationale dialog may come first, where OK requests with
     * pendingRequestCode as the code and any other answer drops the request. With the permission
     * already held, the sound is set at once.
     */
    private void applyWithStoragePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        boolean haveWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!haveWritePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio156602.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    saveItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    saveItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    saveItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis in the
     * MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.action.LOAD", null, this, Audio156602_PlaylistManager.class);
        loadIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156602_playlist.json");
        loadIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Turns a live-stream result into dialog 2. The pending request is cleared at once, so a
     * recreation after this point does not start it again, while the field updates and the switch
     * of dialogs run later on the handler.
     */
    void showTrackInfo(AudioItem item, StreamMetadata result) {
        final StreamMetadata trackResult = result;
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final AudioItem trackInfoItem = item;

            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    // A null result, or the object returned by StreamMetadata.empty() compared by
                    // reference, gives only the item title and an empty status block.
                    if (trackResult == null || trackResult == StreamMetadata.empty()) {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty song title follows after a blank line: item "Radio" and song
                        // "Tune" give "Radio", an empty line, then "Tune".
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoItem.title + newLine + newLine + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = trackInfoItem.title;
                        }

                        // A streamStatus of 0 reads as offline and any other value as online; the
                        // remaining lines put the listener counts and the bitrate into their
                        // string formats.
                        trackInfoShoutcast = (trackResult.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + newLine + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }

                    // Streams get no artist, album or year here, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * The track-info request is over: dialog 3 goes, and no item is left pending for
     * onSaveInstanceState to ask for again.
     */
    void hideTrackInfoProgress() {
        metadataTask = null;
        pendingTrackItem = null;
        removeDialog(3);
    }

    /**
     * An info dialog that is up shows the trackInfo fields again; one not yet up is filled by
     * onPrepareDialog when it is shown.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(2);
        }
    }

    /**
     * A new info dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and any mode without a case show the shuffle icon in activeIconColor; SHUFFLE
     * tints the icon already set with normalIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist, which is reshuffled only when hasSameOrder reports an order different from the
     * local list or there is no local list. The mode is stored under PLAYLIST_MODE for
     * getShuffleMode, with commit writing it before returning. A null or empty toast shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsNewOrder = false;
                if (playlist != null) {
                    needsNewOrder = !serviceList.hasSameOrder(playlist);
                } else {
                    needsNewOrder = true;
                }

                if (needsNewOrder) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences settings = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the indicator and
     * stores the mode under REPEAT_MODE for getRepeatMode. The menu passes a null toast and the
     * indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);
        SharedPreferences settings = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF and any mode without a case show the plain repeat icon in activeIconColor; ONE_TRACK
     * shows the single-repeat icon and ALL_TRACKS the plain one, both ending in normalIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getThemeColor(Audio156602.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playback runs and the service
     * plays this playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ourPlaying = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (ourPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (ourPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when uri is set and is not the last bad page; a null uri is never fetched, and a null
     * lastBadHtml makes every non-null uri new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * One Toast is created on first use and reused, so each message replaces the text of the last
     * one.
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
     * activeIconColor starts equal to normalIconColor and, when a toolbar style exists, takes that
     * style's secondary color with normalIconColor passed along. Play, pause, previous, next, the
     * title and both time texts get the normal color, while shuffle and repeat get the active one.
     */
    private void applyThemeColors(int textColor) {
        // -1 means: take the text color from the toolbar theme, if there is one.
        if (textColor == -1) {
            int toolbarStyle = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

            // With a zero style id the previous normalIconColor is kept.
            if (toolbarStyle != 0) {
                normalIconColor = ThemeAttributes.getColorFromStyle(ThemeAttributes.getThemeStyle(this, toolbarStyle));
            }
        } else {
            normalIconColor = textColor;
        }

        activeIconColor = normalIconColor;
        int toolbarStyle = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyle != 0) {
            activeIconColor = ThemeAttributes.getSecondaryColorFromStyle(ThemeAttributes.getThemeStyle(this, toolbarStyle), normalIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalIconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalIconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalIconColor);
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First step of the sound chain when WRITE_SETTINGS is missing. The pending pair is stored,
     * then OK opens the system screen for this package with request code 50, which
     * onActivityResult handles; any other answer or a cancel drops the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.dradario.teloletbuskekinian"));
                            startActivityForResult(settingsIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's current track
     * selected in it. When the service list's content differs and isSamePlaylist says it is
     * another playlist, it returns and nothing is handed over. Otherwise the list takes the
     * service's playback state and, where found, its current index, then becomes the service's
     * playlist; with no service playlist it is handed over directly.
     */
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null) {
            if (list != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();

                    if (!servicePlaylist.contentEquals(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(list)) {
                            return;
                        }

                        // The service list's index is kept when its item is the one the service
                        // reports playing. Otherwise the current item is looked up in the new
                        // list, by item and then by uri: index -1 with the current uri at 2 in the
                        // new list gives 2. An index that is still invalid leaves the new list's
                        // index as it was.
                        int trackIndex = servicePlaylist.getCurrentIndex();

                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();

                            if (audioItem != null) {
                                trackIndex = list.indexOf(audioItem);

                                if (trackIndex == -1) {
                                    trackIndex = list.indexOfUri(audioItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }

                        if (list.isValidIndex(trackIndex)) {
                            list.setCurrentIndex(trackIndex);
                        }
                    }

                    list.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(list);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Needs mounted external storage, a valid position with an item, and a track that is not a
     * live stream; each failure shows its own toast. On success SetRingtoneService gets the item,
     * the playlist's asset folder and the RingtoneManager type, and SetRingtoneReceiver is
     * registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void saveItemAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem soundItem = null;

                if (playlist.isValidIndex(position)) {
                    soundItem = playlist.getItem(position);
                }

                if (soundItem != null) {
                    if (!soundItem.type.isLiveStream()) {
                        // Ringtones need a phone radio; notification and alarm sounds do not.
                        if (hasCellularRadio() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent soundIntent = new Intent(this, SetRingtoneService.class);
                            soundIntent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.AUDIO_ITEM", soundItem);
                            soundIntent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            soundIntent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(soundIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types the sound menu uses; any other value throws,
     * which also ends the toast that asked for the name.
     */
    private String getSoundTypeName(int soundType) {
        String typeName = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks the position as current in the local playlist, then plays it through the service only
     * when the adapter has an item there and the service is connected. The service gets this
     * playlist with startIndex 0 and auto-resume off, and the play intent carries the position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setContinuePlaying(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dradario.teloletbuskekinian.extra.TRACK_INDEX", position);
                startService(playIntent);
                // With titleView cleared, updateSeekBar fetches the new now-playing text.
                titleView = null;

                // When the binding is gone, the play intent also serves as the bind intent;
                // otherwise the seek bar is refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts a rebuild of the playlist in the manager from a seed playlist with this screen's
     * asset folder and stored modes, plus the resource ids of the four track arrays.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio156602_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistPath = "Audio156602/playlist_626618_417767_156602";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // The seed playlist is set on the manager before the intent goes out.
        Audio156602_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio156602_track_files);
        expandIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio156602_track_titles);
        expandIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio156602_track_descriptions);
        expandIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio156602_track_types);
        expandIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156602_playlist.json");
        // Asks the manager to save the result under the same file name that loadPlaylist reads.
        expandIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop.
        showRefreshProgress();
    }

    /**
     * The text is stored even when no title view exists, so the saved state and the Stopped checks
     * in AudioServiceReceiver see it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, so the list keeps
     * its adapter across playlist replacements.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio156602));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the first row stored by savePlaylistState, or to the top when none is
            // stored.
            SharedPreferences currentPrefs = getPreferences(MODE_PRIVATE);
            if (currentPrefs != null) {
                int firstVisibleIndex = currentPrefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Track 0 is started only when the service is stopped, or paused on another
                // playlist; playback of this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default when none is stored;
     * Playlist.ShuffleMode.valueOf throws for a stored name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * The same lookup as getShuffleMode, under REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's playback state and current index; commit writes them synchronously before
     * returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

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
     * True only when the service is connected, a playlist exists and isSamePlaylist matches it to
     * the service's; the skip buttons, the seek bar and every service broadcast depend on it.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A device without a TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item does not exist yet, the request is kept in startProgressWhenReady and
     * honoured by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady keeps a pending request from showing the spinner when the
     * menu is next built.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The playlist is set on the manager before the SAVE intent is sent, and the intent names the
     * same file that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylistToFile() {
        Intent playlistIntent = new Intent("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.action.SAVE", null, this, Audio156602_PlaylistManager.class);
        playlistIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156602_playlist.json");
        Audio156602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * The seek bar is looked up again on each call. Controls are enabled only while the service
     * plays this list. Progress and maximum use the service's own units, which
     * TimeFormatter.formatTime also takes, and -1 from the service shows 0:00. The one-second poll
     * starts only while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only playback of this playlist drives the bar; a service playing another list leaves
            // it disabled.
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags act: they seek the
                // service while it plays this playlist, and they always update the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause visibility follows the service on every refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Checks this playlist against the cache service's records in the background and returns
     * whether any record changed, and onPostExecute then redraws the list. Every access goes
     * through the activity field, which must be set before execute, and onStop cancels the task.
     * The loop checks isCancelled before each item, so a cancel ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio156602 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policy flags are read once at the start of the pass, so a change during the
                // pass counts from the next run.
                boolean cachingEnabled = NetworkPolicy.isCachingAllowed();
                boolean queuingEnabled = NetworkPolicy.isQueueingAllowed();

                if (activity.audioService != null) {
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // With caching disallowed fileExists is false, so every
                                    // downloaded record is marked not downloaded; the same happens
                                    // when the cached file is gone.
                                    boolean fileExists = cachingEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(uri)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                }

                                CacheItem.CacheItemState itemState = cacheItem.state;

                                // Queued items are started again only when queueing is allowed and
                                // the track is downloadable and not live. A PLAYING or STREAMING
                                // record that is no longer the current track of this playlist in
                                // the service goes back to STOPPED.
                                if (queuingEnabled && itemState == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((itemState == CacheItem.CacheItemState.PLAYING) || (itemState == CacheItem.CacheItemState.STREAMING)) {
                                    if (!isOurPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The current track's record then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (isOurPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only missing files are checked, and playing states are
                    // not touched.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = cachingEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(uri)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean) result;

            // A cancelled task, or one that found nothing to change, leaves the list as it is.
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into updates of the title, time, seek bar, buttons and list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service plays this playlist, so playback of
            // another playlist never changes this screen.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.dradario.teloletbuskekinian.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.STATE");
                intent.getIntExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // time to 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the seek bar, which restarts the one-second progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is cleared, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradario.teloletbuskekinian.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradario.teloletbuskekinian.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.dradario.teloletbuskekinian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local statusText hides the field. Empty text becomes no_track; with the
                // service stopped, a new text is replaced by an empty one unless the title already
                // reads no_track.
                String statusText = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.NOW_PLAYING_TEXT");

                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    String currentStatusText = Audio156602.this.statusText;

                    if (currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }

                setTrackTitle(statusText);
            } else if ("com.dradario.teloletbuskekinian.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradario.teloletbuskekinian.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one changes nothing.
                String errorMessage = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs a new playlist in the field, the
     * adapter, the indicators and, when it fits, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old playlist: the list is handed over when the service has none or holds the
                // same playlist.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio156602_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back through the manager; the expanded branch
                    // below does not save it here.
                    savePlaylistToFile();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio156602_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner goes whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error hides the spinner; other statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradario.teloletbuskekinian.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
