/*
 * Shows a list of audio tracks with playback controls and drives a bound AudioService by sending
 * it start intents that carry action strings and a track index. When the track arrays can be
 * expanded, the playlist is loaded or expanded by the Audio156598_PlaylistManager service, which
 * answers through broadcasts to PlaylistManagerReceiver; otherwise the playlist is built from the
 * resource arrays in onCreate. AudioServiceReceiver broadcasts and the progressUpdater loop keep
 * the seek bar, time labels and title in step with the service. Shuffle and repeat modes live in
 * shared preferences and are pushed into both the activity's and the service's playlist. onStart
 * binds and registers receivers; onStop saves, unbinds and unregisters them, so the two must stay
 * paired.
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

public class Audio156598 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

	private static boolean sFirstLaunch = true;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. TRACK_INFO_DIALOG
	 * shows the fetched fields, and preparing GETTING_TRACK_INFO_DIALOG is what starts the fetch.
	 */
	static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Set from a non -1 swatch color in onToolbarSwatchReady and used as the background of the
     * music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so the title comes back
     * after recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * no_track.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected and cleared in onDestroy; nearly every method null-checks it
     * because clicks and broadcasts can arrive before the connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Written only by cacheConnection: true after its onServiceConnected and false after its
     * onServiceDisconnected.
     */
    private boolean cacheServiceBound;
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks a bind that was issued and not yet released, so onStart does not bind a
     * second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Records a refresh-spinner request that arrived before the options menu existed; see
     * showRefreshProgress.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * and it is saved so the dialog can be shown again after recreation.
     */
    boolean showingTrackInfo;

    /**
     * These flags decide which context menu entries are added and whether a selection is acted on.
     * All start true and nothing in this class assigns them again.
     */
    private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean showShareAction = true;

    /**
     * Created during construction of the activity, so it posts to the main thread's looper; the
     * track info callbacks use it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * Reconciles the activity playlist with whatever the service already holds, then refreshes the
     * seek bar and mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder holds a reference to its service; the cast assumes the bound service is
            // an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();

            // A service that is already paused makes the current-time label start blinking at
            // once, as the Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: the service has no tracks, so it gets ours starting at index 0 without
            // continuing; it holds the same playlist, so we adopt its instance; or it holds a
            // different list, which is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();
                if (curPlaylist == null || curPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setContinuePlaying(false);
                }
                else if (playlist.isSamePlaylist(curPlaylist)) {

                    // After this both sides refer to one Playlist object, so the current index and
                    // playback state that the service changes are what the list adapter shows.
                    playlist = curPlaylist;
                    audioService.startIndex = 0;
                    audioService.setContinuePlaying(false);

                    TrackListAdapter adapter = (TrackListAdapter)audioList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(curPlaylist);
                    }
                }
                // Runs only after the service has a playlist, because playTrackAt needs
                // audioService to send the play intent.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Modes are read from preferences, so the indicators match the stored choice even if
            // the service's list holds other values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

	/**
	 * When connected, asks the cache service to load the cache stored under this screen's cache
	 * file name; a disconnect also drops the cache session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.requestCache("Audio156598_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time label. blinkVisible starts false, so the first tick after
     * start hides the label, the next shows it, and so on until stop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time label, then reposts itself one
     * second later only while the service is still playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the label then reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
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
     * RecyclerView holding one row per playlist item; the adapter is created in
     * refreshPlaylistView.
     */
    protected RecyclerView audioList;
	/**
	 * Kept so savePlaylistState can read the first fully visible row and refreshPlaylistView can
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been created or the item was removed;
     * the spinner methods animate it.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    private AudioCache cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

	private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast so that a new message replaces the text on screen.
     */
    private Toast toast = null;
	/**
	 * Default icon colors until applyColorTheme resolves the toolbar theme or receives a swatch
	 * text color.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * -1 means no style chosen yet; onCreate replaces it with AppDefaults.getDefaultStyle, and the
	 * share paths pass it to AppDefaults.getAppName.
	 */
	int contentIndex = -1;

    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied when the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the info dialog. onPrepareDialog hides a section whose string is null or
     * empty, and all of them are saved and restored through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up. It is saved as a
     * Parcelable so a fetch in progress is noticed after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled by onDestroy or by cancelling the progress dialog;
     * callbacks null it when they finish.
     */
    BaseTrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL by hasChangedHtml and carried across recreation under
     * "LastBad7Html".
     */
    volatile String lastErrorHtml;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm, the same numbers as the context menu
     * groups) and track position waiting on a permission answer. -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onItemPlay(int index) {
        // Negative indexes, such as -1 for a row with no position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio156598_activity_title);

        // The controls layout is inflated in place of the stub. NO_ID keeps the id from the
        // inflated layout instead of giving the root a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control found in the layout routes its clicks to onClick, which dispatches on the
        // view id; controls missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        audioList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        audioList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		audioList.setLayoutManager(layoutManager);

		// Only the first onCreate of an instance picks the default style.
		if (contentIndex == -1) {
			contentIndex = AppDefaults.getDefaultStyle(this);
		}

		// Becomes true when a fetch was in progress (trackInfoItem was saved) or the info dialog
		// was showing, and is used below to choose the playlist max age.
		boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (trackInfoItem != null ? true : showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is shown straight away so it does not flash empty until the service
            // reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// Any refresh that was pending before recreation is dropped.
		pendingPlaylistRefresh = false;
        // While the manager is idle a new load or an immediate build is started; while it is busy
        // nothing new starts and its broadcast delivers the playlist later.
        if (!Audio156598_PlaylistManager.isLoadingOrExpanding(this)) {
			// The flag decides between a managed load and a playlist built synchronously from the
			// four resource arrays.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio156598_track_types, R.array.Audio156598_track_files);
			if (playlistIsExpandable) {
				// An expandable playlist can be refreshed, so the refresh menu item is kept.
				needRefreshAction = true;
				// One day is passed as the playlist manager's max age. When a track-info dialog
				// was showing or being fetched before recreation, 0 is passed instead.
				startPlaylistManagerLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// playlistPath is the asset folder of the tracks; addTracks returns the builder
				// that holds the files, titles, descriptions and types. Modes come from
				// preferences so the new list starts in the stored shuffle and repeat state.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistPath = "Audio156598/playlist_626618_417767_156598";
				builder = builder.addTracks(this, R.array.Audio156598_track_files, R.array.Audio156598_track_titles, R.array.Audio156598_track_descriptions, R.array.Audio156598_track_types);
				builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
				playlist = builder.build();
				// Creates the list adapter for the built playlist and restores the saved scroll
				// position.
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the flags are computed here; on recreation the restored bundle
			// values are left as they are.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio156598_track_types, R.array.Audio156598_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// A spinner request made before the menu exists is deferred through
			// startProgressWhenReady.
			if (Audio156598_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The default display can be null; lastRotation then stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

		// -1 takes the icon color from the toolbar theme until onToolbarSwatchReady supplies a
		// text color.
		applyColorTheme(-1);
    }

	/**
	 * Asks the manager to load the saved playlist JSON, passing the max age in milliseconds. The
	 * manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the playlist from resources.
	 */
	private void startPlaylistManagerLoad(long reloadInterval) {
        Intent intent = new Intent("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.action.LOAD", null, this, Audio156598_PlaylistManager.class);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156598_playlist.json");
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.MAX_AGE_MILLISECS", reloadInterval);
        startService(intent);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with its own icon, or removed when
        // showShareAction is false.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		// When refresh is allowed, the item is remembered and a spinner requested earlier is
		// started on it now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the superclass overload with the inflater and false as the third argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs each time the menu opens and checks the radio entries that match the stored modes.
		// SEQUENTIAL checks shuffle_mode_off and any other mode checks shuffle_mode_on.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuId;
				// ONE_TRACK maps to repeat_mode_single, ALL_TRACKS to repeat_mode_all, and OFF or
				// anything else to repeat_mode_off.
				switch (getRepeatMode()) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					menuId = R.id.repeat_mode_off;
				}
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		// Shuffle items leave handled false, so super.onOptionsItemSelected still runs for them
		// after the mode is set.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				// The stop intent targets the bound service's own class with the action string it
				// provides.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is stored before the expand starts, so refreshPlaylistView can
			// restore it when PLAYLIST_EXPANDED arrives.
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			// Repeat entries do nothing without a playlist and then fall through to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// This entry only reports no_current_track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			// Share text prefers the service's now-playing text, for example title "X" gives
			// listening_to("X"), followed by a space and the item URI when it can be shared. With
			// no service track the activity playlist's current item is used, and an empty result
			// falls back to the app name.
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				// Text equal to no_track is treated as no title, so it is never shared.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, contentIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the in-progress info item, the dialog texts, the refresh flags and the title. The
     * scroll offset is written only while the dialog shows, so otherwise restore reads the default
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
    protected void onPause() {
        super.onPause();
		// The list position and playlist state are stored on every pause, so they survive the
		// activity being killed.
		savePlaylistState();
        retainingInstance = false;
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called before a configuration change recreates the activity.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After coming back, an expandable playlist is refreshed from the manager's status:
		// EXPANDED expands again, SAVED reloads the file with a one-day max age, and any other
		// status does nothing.
		if (playlistIsExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Audio156598_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistManagerLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

		// The fetch is cancelled so its callbacks do not show dialogs for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        trackInfoItem = null;
		// The binding itself was released in onStop; only the reference is dropped here.
		audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // One bind per start cycle; onStop clears both flags so the next onStart binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent intent = new Intent("com.dradario.teloletbuskekinian.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, keeping registrations paired with start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.teloletbuskekinian.broadcast.STATE_CHANGED");
            filter.addAction("com.dradario.teloletbuskekinian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradario.teloletbuskekinian.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradario.teloletbuskekinian.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradario.teloletbuskekinian.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradario.teloletbuskekinian.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// Before the service connects this disables the seek bar; onServiceConnected calls it
		// again.
		updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();

		// An expandable playlist is written out on stop unless the manager is already saving or
		// expanding.
		if (playlistIsExpandable && !Audio156598_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        // A cache sync still running is cancelled so its background loop stops at the next
        // isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // This unbind pairs with the bind made in onStart or playTrackAt, even one still waiting
        // for its connection. Clearing both flags lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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
		// Dropping the cached views makes them be found again; a null trackTitleView also makes
		// updateSeekBarState set the title from the service.
		trackTitleView = null;
        seekBar = null;

		// Also clears a deferred spinner request.
		hideRefreshProgress();
    }

	@Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Without the service only the selection moves; nothing starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = audioList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter adapter = audioList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
				// state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
			else if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist and asks for its current index, or 0
					// when there is no playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dradario.teloletbuskekinian.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
    }

	/**
	 * The label is looked up on first use because onStop drops some cached views and the controls
	 * come from an inflated stub.
	 */
	private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text is still saved in the
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Selects index in the playlist and, when the adapter has an item there, hands the playlist to
     * the service and sends a play intent for that index. With no adapter, no item or no service
     * nothing is sent.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
		TrackListAdapter adapter = (TrackListAdapter)audioList.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setContinuePlaying(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dradario.teloletbuskekinian.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces updateSeekBarState to take the title from the service for the new track.
                trackTitleView = null;
                // If the connection was lost, the same intent is used to bind again so the UI gets
                // the service back.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBarState();
                }
            }
        }
    }

    /**
     * Shows pause and hides play only when the service is playing and holds this playlist; in
     * every other case play is shown. Exactly one of the two buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean shouldBePlaying = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldBePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldBePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again on each call. It is enabled only when the service holds this
     * playlist; the max is the track duration, the labels show position and duration ("0:00" for
     * -1), and the progress loop starts when the service is playing.
     */
    private void updateSeekBarState() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener acts only on user drags; it seeks only when the service holds this
            // playlist but updates the time label either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
        }
    }

    private boolean hasChangedHtml(String html) {
        // True for a non-null string that differs from lastErrorHtml; null always gives false.
        return (html != null && !html.equals(lastErrorHtml));
    }

    private boolean isServicePlayingPlaylist() {
        // True when the service holds a playlist that isSamePlaylist calls the same as the
        // activity's, whether or not audio is playing; false when either is missing.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(textColor);
	}

	// An icon color of -1 means the color is taken from the toolbar theme
	private void applyColorTheme(int iconColor) {
		if (iconColor == -1) {
			int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeIconColor = ThemeAttributes.getColorFromStyle(ThemeAttributes.getThemeStyle(this, theme));
			}
		}
		else {
			activeIconColor = iconColor;
		}
		// Shuffle and repeat indicators use the inactive color until updateShuffleIndicator or
		// updateRepeatIndicator picks one by mode; the other controls and labels use the active
		// color.
		inactiveIconColor = activeIconColor;
		int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveIconColor = ThemeAttributes.getSecondaryColorFromStyle(ThemeAttributes.getThemeStyle(this, theme), activeIconColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(activeIconColor);
		}
		label = (TextView)findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(activeIconColor);
		}

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		label = (TextView)findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(activeIconColor);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone kinds sent by requestRingtonePermission. The track is
        // set only when the first result is granted; an empty result counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including codes handled by super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the stored mode name, defaulting to SEQUENTIAL. Enum.valueOf throws
        // IllegalArgumentException for a name that is not a constant, so the stored value must
        // come from ShuffleMode.name(), as setShuffleMode writes it.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the activity list and to the service's list, updates the indicator,
     * stores the name with a synchronous commit and shows the toast when one is given; menu
     * selections pass null and show none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            // Choosing SHUFFLE reshuffles the list each time; SEQUENTIAL only changes the mode
            // field here.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no activity list, or when
                // hasSameOrder says it differs from the activity list shuffled above.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
        }
	}

	private Playlist.RepeatMode getRepeatMode() {
        // Same pattern as getShuffleMode with key "REPEAT_MODE" and default OFF; the stored string
        // must be a RepeatMode constant name.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service gets the mode through its setter and the activity playlist through its field;
     * then the indicator, preference and optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
            case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
            case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
            }
        }
    }

    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {

		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (contextRingtoneEnabled && hasCellularRadio()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (contextNotificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (contextAlarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;
        // The menu item id carries the track position and the group id selects the action, as set
        // by menu.add in onCreateTrackContextMenu. Unknown groups go to super.
        final int position = item.getItemId();

        // A position of -1 is left entirely to super.
        if (position != -1) {
            switch (item.getGroupId()) {
            // Ringtone kinds need two grants in order: write-settings first, through a confirm
            // dialog and the system screen, then storage permission. The kind and position are
            // stored as pending values so each step can resume the next.
            case 1: // ringtone
				if (contextRingtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
                break;
            case 2: // notification sound
				if (contextNotificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
                break;
            case 3: // alarm sound
				if (contextAlarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
                break;
			case 4: // share
				if (contextShareEnabled) {
					// The share text comes from buildNowPlayingText, falling back to the app name
					// when the item gives no text.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, contentIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
                break;
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// fetch for this item.
						trackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
                break;
            case 11: // download and play
				// Only downloadable items that are not live streams are queued. The bound cache
				// service is called directly; otherwise a DOWNLOAD intent with FROM_URI and
				// AUTOPLAY goes to the cache service.
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
				}
				break;
			case 12: // download only
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
				}
				break;
			case 13: // cancel download
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
                break;
            // Play and enqueue both start the track at once through playTrackAt.
            case 14: // play
				playTrackAt(position);
                break;
			case 15: // enqueue
				playTrackAt(position);
                break;
			case 16: // pause
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; other rows are ignored.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
                        audioService.setContinuePlaying(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
                }
                break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
                        audioService.setContinuePlaying(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
                }
                break;
			case 18: // rewind
				{
                    boolean refresh = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
                            audioService.setContinuePlaying(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUriAt(position), 0);
							}
							refresh = true;
                        }
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUriAt(position), 0);
							refresh = true;
						}
                        if (refresh) {
							RecyclerView.Adapter adapter = audioList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
                break;
			case 19: // delete download
				// Deletes through the bound cache service, or sends a DELETE intent with the item
				// URI when it is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
                }
                break;
			default:
                // Unknown groups return super's answer directly instead of marking the item
                // handled.
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 50 is the request code used when opening the system write-settings screen. On return the
		// grant is checked again and, with both pending values set, the flow moves on to the
		// storage permission.
		if (requestCode == 50) {
			// Ringtone or sound or alarm
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// User declined permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView label = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (label != null) {
		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        		label.setText(trackInfoTitle);
		        	}
		        	else {
		        		label.setText(getString(R.string.track_has_no_title));
		        	}
		        }
		        // Each section has a heading, a divider and a text view, shown together when the
		        // field has text and all hidden when it is null or empty.
		        View icon = trackInfoView.findViewById(R.id.artist_heading);
		        View divider = trackInfoView.findViewById(R.id.artist_line);
		        label = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (icon != null) {
		        		icon.setVisibility(View.VISIBLE);
		        	}
		        	if (divider != null) {
		        		divider.setVisibility(View.VISIBLE);
		        	}
		        	if (label != null) {
		        		label.setText(trackInfoArtist);
		        		label.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (icon != null) {
		        		icon.setVisibility(View.GONE);
		        	}
		        	if (divider != null) {
		        		divider.setVisibility(View.GONE);
		        	}
		        	if (label != null) {
		        		label.setVisibility(View.GONE);
		        	}
		        }
		        icon = trackInfoView.findViewById(R.id.album_heading);
		        divider = trackInfoView.findViewById(R.id.album_line);
		        label = (TextView)trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (icon != null) {
		        		icon.setVisibility(View.VISIBLE);
		        	}
		        	if (divider != null) {
		        		divider.setVisibility(View.VISIBLE);
		        	}
		        	if (label != null) {
		        		label.setText(trackInfoAlbum);
		        		label.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (icon != null) {
		        		icon.setVisibility(View.GONE);
		        	}
		        	if (divider != null) {
		        		divider.setVisibility(View.GONE);
		        	}
		        	if (label != null) {
		        		label.setVisibility(View.GONE);
		        	}
		        }
		        icon = trackInfoView.findViewById(R.id.year_heading);
		        divider = trackInfoView.findViewById(R.id.year_line);
		        label = (TextView)trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (icon != null) {
		        		icon.setVisibility(View.VISIBLE);
		        	}
		        	if (divider != null) {
		        		divider.setVisibility(View.VISIBLE);
		        	}
		        	if (label != null) {
		        		label.setText(trackInfoYear);
		        		label.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (icon != null) {
		        		icon.setVisibility(View.GONE);
		        	}
		        	if (divider != null) {
		        		divider.setVisibility(View.GONE);
		        	}
		        	if (label != null) {
		        		label.setVisibility(View.GONE);
		        	}
		        }
		        icon = trackInfoView.findViewById(R.id.shoutcast_heading);
		        divider = trackInfoView.findViewById(R.id.shoutcast_line);
		        label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (icon != null) {
		        		icon.setVisibility(View.VISIBLE);
		        	}
		        	if (divider != null) {
		        		divider.setVisibility(View.VISIBLE);
		        	}
		        	if (label != null) {
		        		label.setText(trackInfoShoutcast);
		        		label.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (icon != null) {
		        		icon.setVisibility(View.GONE);
		        	}
		        	if (divider != null) {
		        		divider.setVisibility(View.GONE);
		        	}
		        	if (label != null) {
		        		label.setVisibility(View.GONE);
		        	}
		        }
				icon = trackInfoView.findViewById(R.id.description_heading);
		        divider = trackInfoView.findViewById(R.id.description_line);
		        label = (TextView)trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (icon != null) {
		        		icon.setVisibility(View.VISIBLE);
		        	}
		        	if (divider != null) {
		        		divider.setVisibility(View.VISIBLE);
		        	}
					if (label != null) {
						label.setText(trackInfoDescription);
						label.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the text has been laid out; the
						// offset is the restored trackInfoScrollY, or 0 from showTrackInfo.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
		        }
				else {
					if (icon != null) {
						icon.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			// A local copy is captured for the callbacks because trackInfoItem is cleared before
			// they finish.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live streams are queried through HtmlInfoTask only when hasChangedHtml is true
					// for the URL, i.e. a non-null URL that differs from lastErrorHtml. Otherwise
					// the dialog opens with StreamMetadata.empty() and no stream details.
					if (hasChangedHtml(item.uri)) {
						trackInfoItem = item;
						BaseTrackInfoTask.TrackInfoListener requestor = new BaseTrackInfoTask.TrackInfoListener() {
							@Override
							public void onRequestCompletion(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
							@Override
							public void onRequestError(String url) {
								trackInfoTask = null;
								trackInfoItem = null;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        Dialog dialog = new AlertDialog.Builder(Audio156598.this)
												.setTitle(R.string.stream_error_dialog_title)
												.setMessage(R.string.error_getting_stream_info)
												.setCancelable(true)
												.setPositiveButton(R.string.dialog_button_ok, null)
                                                .create();
                                        dialog.show();
									}
								});
							}
						};
						// The stream task gets the item URI; success goes to showTrackInfo,
						// failure to the stream error dialog.
						HtmlInfoTask task = new HtmlInfoTask(requestor);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					trackInfoItem = item;
					// For files, the fetched title, artist, album, year and description are
					// stored, the fetch state is cleared, and the progress dialog is swapped for
					// the info dialog on the handler.
					BaseTrackInfoTask.TrackInfoListener listener = new BaseTrackInfoTask.TrackInfoListener() {
						@Override
						public void onRequestCompletion(StreamMetadata trackMetadata) {
							trackInfoTitle = trackMetadata.getTrackTitle();
							trackInfoArtist = trackMetadata.getTrackArtist();
							trackInfoAlbum = trackMetadata.getTrackAlbum();
							trackInfoYear = trackMetadata.getTrackYear();
							trackInfoDescription = trackMetadata.getTrackDescription();
							// Files have no stream status, so that section stays hidden.
							trackInfoShoutcast = "";
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
						@Override
						public void onRequestError(String url) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        Dialog dialog = new AlertDialog.Builder(Audio156598.this)
												.setTitle(R.string.track_error_dialog_title)
												.setMessage(getString(R.string.error_getting_track_info, item.title))
												.setCancelable(true)
												.setPositiveButton(R.string.dialog_button_ok, null).create();
										dialog.show();
									}
								});
							}
						}
					};
					// Asset items are read from an asset file descriptor; anything else is fetched
					// remotely by URI.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							// Asset paths are relative to the playlist folder when one is set:
							// folder "audio" and url "a.mp3" open "audio/a.mp3". Until a playlist
							// that is still loading arrives, the screen's own folder is used. An
							// IOException from openFd shows the same error dialog as a failed task.
							String folder = playlist != null ? playlist.assetFolder : "Audio156598/playlist_626618_417767_156598";
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd can throw IOException, for example for a missing asset, which
							// leads to the catch below.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        Dialog dialog = new AlertDialog.Builder(Audio156598.this)
												.setTitle(R.string.track_error_dialog_title)
												.setMessage(getString(R.string.error_getting_track_info, item.title))
												.setCancelable(true)
												.setPositiveButton(R.string.dialog_button_ok, null)
                                                .create();
										dialog.show();
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						// The remote task receives the item URI as its only argument.
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
            else {
				// With no item recorded, an error_no_track dialog is posted instead of starting a
				// fetch.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
                            Dialog dialog = new AlertDialog.Builder(Audio156598.this)
									.setTitle(R.string.track_error_dialog_title)
									.setMessage(R.string.error_no_track)
									.setCancelable(true)
									.setPositiveButton(R.string.dialog_button_ok, null)
                                    .create();
							dialog.show();
						}
					});
				}
			}
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
			break;

		case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the task and removes the dialog, so the next
			// showDialog creates a new one; with no task running, cancel only dismisses it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
                        trackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Publishes a base playlist with the asset path, modes and class name through the manager's
	 * static current playlist, then sends EXPAND with the four resource array ids, the JSON file
	 * name and save-after-expanding. PLAYLIST_EXPANDED delivers the result and ends the spinner
	 * started here.
	 */
	private void expandPlaylist() {

        Intent intent = new Intent("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio156598_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistPath = "Audio156598/playlist_626618_417767_156598";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio156598_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio156598_track_files);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio156598_track_titles);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio156598_track_descriptions);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio156598_track_types);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156598_playlist.json");
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

		showRefreshProgress();
	}

	/**
	 * Publishes the current playlist through the manager's static slot before sending SAVE, so the
	 * manager writes this instance to the JSON file.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.action.SAVE", null, this, Audio156598_PlaylistManager.class);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156598_playlist.json");

		Audio156598_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

	// Keeps the service's current track selected when the service switches to the given playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. When the service had no playlist, the
		// new one is handed over without index matching.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureLoaded();
				// This branch runs only when contentEquals says the service's playlist is not the
				// activity's current playlist. That list must still match newPlaylist; otherwise
				// the method returns at once and even the setPlaylist call below is skipped.
				if (!currentPlaylist.contentEquals(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is used when its item there is the one playing.
					// Otherwise the playing item is looked up in newPlaylist by item and then by
					// URI; for example an item whose URI sits at row 4 gives index 4, and not
					// finding it leaves -1, which changes nothing.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so rows show the right play
				// or pause status.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so this is always true
		// there.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void savePlaylistState() {
		// Stores the first fully visible row, or 0 when none is (for example an empty list), plus
		// the playlist's playback state and current index, in this activity's private preferences
		// with a synchronous commit.
		if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		// The adapter is created once with this activity as its first three arguments; later calls
		// only swap its playlist. The list then scrolls to the saved row.
		if (audioList != null) {
			if (audioList.getAdapter() == null) {
				audioList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio156598));
			}
			else {
				TrackListAdapter adapter = (TrackListAdapter)audioList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh starts track 0 when the service is stopped, or when it is paused
			// on a different playlist; a service playing anything, or paused on this list, is left
			// alone.
			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrackAt(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Before the options menu exists there is no item to animate, so startProgressWhenReady records
	 * the request. onCreateOptionsMenu replays it, and it survives recreation under
	 * "StartProgressWhenActionReady".
	 */
	private void showRefreshProgress() {
		// Replaces the refresh icon with the indeterminate progress layout.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		// Removing the action view restores the icon. Clearing the flag stops a later
		// onCreateOptionsMenu from starting the spinner again.
		if (refreshMenuItem != null) {
			 MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void setAsRingtone(int itemIndex, int type) {
		// Needs mounted external storage and a valid position. Live streams are refused, as is the
		// ringtone kind on devices without a cellular radio; otherwise SetRingtoneService gets the
		// item, the asset folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending kind and track, then asks for confirmation. Positive opens the system
	 * write-settings screen for this package with request code 50; negative, other buttons or back
	 * clear the pending values.
	 */
	private void requestWriteSettingsPermission(int permissionCode, int ringtoneIndex) {
		pendingRequestCode = permissionCode;
		pendingTrackIndex = ringtoneIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
								// Deny write settings
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Write settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradario.teloletbuskekinian"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Deny permission (back button)
						pendingRequestCode = -1;
                        pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Without storage permission it either shows a rationale dialog or requests the permission
	 * with the kind as request code, and the answer arrives in onRequestPermissionsResult. With
	 * permission granted the ringtone is set now and the pending values are cleared.
	 */
	private void requestRingtonePermission(int permissionCode, final int ringtoneIndex) {
		pendingRequestCode = permissionCode;
		pendingTrackIndex = ringtoneIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
										// Deny permission (button click)
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Audio156598.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Deny permission (back button)
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
			}
		}
		else {
			switch (permissionCode) {
			case 1:
				setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
            pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private String getTypeName(int type) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		String typeName;
		if (type == RingtoneManager.TYPE_RINGTONE) {
			typeName = getString(R.string.ringtone);
		}
		else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			typeName = getString(R.string.notification_sound);
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			typeName = getString(R.string.alarm_sound);
		}
		else {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed by a
	 * space and the URL when hasShareableUri is true. Without a title, only the URL is used. The result is
	 * wrapped in listening_to; with neither it is empty, so the caller shares the app name.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {

		String text = "";

		if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts are joined with ", " inside parentheses in artist, album, year order:
                // album "B" and year "1999" with no artist give "Song (B, 1999)". A null item
                // returns an empty string.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
		}

		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}

		return text;
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
		// Fetch state is cleared at once; the dialog swap and field updates run on the handler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					// Compared by identity, so only the shared empty instance counts as empty. A
					// non-empty song title is placed after the item title with a blank line
					// between them.
					if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
						final String NL = System.getProperty("line.separator");
						if (streamMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + NL + NL + streamMetadata.getSongTitle();
                        }
                        else {
							trackInfoTitle = item.title;
						}
						// A non-zero streamStatus reads as online; the listener counts and bitrate
						// follow on separate lines.
						trackInfoShoutcast = (streamMetadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NL +
								getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + NL +
								getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + NL +
								getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + NL +
	                            getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream items have no artist, album or year, so those sections are hidden;
					// the scroll offset resets to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String message) {
		// Empty or null messages are ignored.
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
     * Walks the playlist off the UI thread, clearing download flags whose files are gone or no
     * longer to be kept, queuing downloads the policy allows and matching row states to the
     * service. The result is a Boolean dirty flag. The activity field must be set before execute,
     * because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio156598 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && success) {
                if (activity.audioList != null) {
                    RecyclerView.Adapter adapter = activity.audioList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {

            boolean dirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // When caching is not allowed every downloaded flag is cleared, whether or not the
                // file exists.
                boolean keepDownloads = NetworkPolicy.isCachingAllowed();
                boolean autoDownloadQueued = NetworkPolicy.isQueueingAllowed();

                String url;

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // A service holding another playlist gives AudioItem.empty() as the current
                    // item, so no row is treated as playing.
                    AudioItem currentItem = (isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    AudioItem item;
                    for (int i = 0, j = activity.playlist.size(); i < j && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean currentItemCheck = item.isSameItem(currentItem);
                            // If the cache contains a downloaded file, un-mark it as downloaded if it no longer exists or if the user no longer wants to keep it on the SD card.
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // The flag is kept only when downloads are kept, the URL is
                                    // non-empty and the cached file exists at the path the cache
                                    // service reports.
                                    if (!keepDownloads || !(activity.audioCacheService != null && url != null && url.length() > 0 && (new File(activity.audioCacheService.getItemPath(url))).exists())) {
                                        // Downloaded file was deleted
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // A queued item is only handed to download when the policy allows
                                // queueing and the item is downloadable and not a live stream.
                                if (autoDownloadQueued && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    // Queued for download, auto-download is on
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Queue the task
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
                                    // Rows left marked PLAYING or STREAMING that are not the
                                    // service's current track are reset to STOPPED.
                                    if (!isServicePlaylist || !currentItemCheck) {
                                        // Reset item state
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves it as it is.
                            if (isServicePlaylist && currentItemCheck) {
                                // Selected item in the service is the same as the selected item in the activity list
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STREAMING);
                                        dirty = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Don't reference AudioService
                    AudioItem item;
                    // Without a service only download flags are reconciled; row states are left
                    // alone.
                    for (int i = 0, j = activity.playlist.size(); i < j && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            // If the cache contains a downloaded file, un-mark it as downloaded if it no longer exists
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!keepDownloads || !(activity.audioCacheService != null && url != null && url.length() > 0 && (new File(activity.audioCacheService.getItemPath(url))).exists())) {
                                        // Downloaded file was deleted
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so another screen's playback
     * does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {

                if ("com.dradario.teloletbuskekinian.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.STATE");
                    intent.getIntExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState constant name; Enum.valueOf throws
                    // for anything else, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the position to
                    // 0:00.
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
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the position, stops blinking and clears the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so their play state matches.
                    RecyclerView.Adapter adapter = audioList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dradario.teloletbuskekinian.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.dradario.teloletbuskekinian.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.dradario.teloletbuskekinian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. A text arriving while the service
                    // is stopped and the title is not no_track is replaced by an empty title.
                    String trackTitle = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.NOW_PLAYING_TEXT");
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (!(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            // Service is not stopped or top text is "Nothing playing", set it normally
                        }
                        else {
                            trackTitle = "";
                        }
                    }
                    else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.dradario.teloletbuskekinian.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.dradario.teloletbuskekinian.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.ERROR_MESSAGE");
                    // The error text replaces the title; a missing message leaves the title
                    // unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dradario.teloletbuskekinian.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if ("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when a service exists and either
                // has no playlist or holds one isSamePlaylist calls equal to the old activity
                // list; false with no service.
                boolean hasCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result is read from the manager's static current playlist, and the stored
                // shuffle and repeat modes override whatever the file held.
                Playlist loadedPlaylist = Audio156598_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// When the service was on the old list, it is moved to the new one starting at
					// index 0.
					if (hasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
                    updateSeekBarState();

                    // A paused service on this playlist restarts the blinking time label after the
                    // reload.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
			else if ("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio156598_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (hasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
                }
                // The spinner ends even when no playlist was delivered.
                hideRefreshProgress();
            }
			else if ("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
}
