/*
 * Plays one audio playlist through a bound AudioService, lists its tracks in a RecyclerView, and
 * lets any track be played, shared, inspected in an info dialog or set as ringtone, notification
 * or alarm sound. onCreate either builds the playlist from resource arrays or asks
 * Audio156603_PlaylistManager to load a saved copy. The manager answers by broadcast to
 * PlaylistManagerReceiver, which installs the playlist and hands it to the service, while
 * AudioServiceReceiver mirrors playback state into the seek bar, title and play/pause buttons.
 * onStart binds the service and registers three receivers; onStop undoes each step, so the flags
 * and cached views must change together. Shuffle and repeat modes persist in shared preferences
 * and are applied to both the activity's playlist and the service's.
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
 * Acts as click listener for the transport buttons wired in onCreate and as play and context-menu
 * listener for the track rows, so the adapter sends row events straight back here.
 */
public class Audio156603 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
    private static boolean initialState = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it, with the "material" key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    private int toolbarColor; // Color of the toolbar
    /**
     * setTrackTitle writes it even when the title view is missing, so the text survives into
     * onSaveInstanceState and is shown again by onCreate.
     */
    private String statusText; // Title text; also remembered in a bundle
    /**
     * Filled from the binder in onServiceConnected and dropped only in onDestroy, not on
     * disconnect, so every use first checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheConnected;
    /**
     * Set only by cacheConnection; each caller checks for null and, when absent, reaches
     * AudioCacheService through an intent instead of a direct call.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a scan does not outlive the visible screen.
     */
    private CacheStateTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; updateTrackInfoFields, refreshTrackInfoView,
     * onPrepareDialog and onSaveInstanceState all read its child views and skip their work while
     * it is null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; read from the live view in onSaveInstanceState and
     * reapplied after recreation, so the reader keeps their place in a long description.
     */
    int trackInfoScrollY;
    /**
     * The six texts below are written by fillTrackInfo, emptied by clearTrackInfoFields, saved and
     * restored through the bundle, and onPrepareDialog hides each section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog(3) starts the fetch for it, and it is saved under "GettingTrackInfo" so a
     * fetch interrupted by recreation can be started again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelled with interruption when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    BaseTrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri before an HTML fetch; an equal uri skips the fetch and
     * shows empty metadata. Volatile, so a write made on one thread is seen on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist the manager must expand; it chooses between
     * loading and saving through Audio156603_PlaylistManager and building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next playlist refresh or service connection starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean pendingPlaybackRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept; null before the menu
     * exists, which makes startRefreshAnimation defer the spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress; // Start progress spinner in onCreateOptionsMenu()?
    private boolean needRefreshAction; // If true, add the refresh action to the menu
    /**
     * True from the moment showTrackInfo displays dialog 2 until the dialog is confirmed or
     * cancelled; it is saved in the bundle and, when true, onCreate skips the age-limited reload.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It may be swapped for the service's instance when both describe
     * the same playlist, after which changes made through either reference are shared.
     */
    private Playlist playlist;
    private AudioCache cacheListener;
    /**
     * These views are looked up lazily; onStop clears the seek bar and title so they are looked up
     * again after a restart, and clearing the title also makes updateSeekBar re-read the
     * now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet chosen; onCreate fills in the app's default style, which the share fallback
     * uses to pick the app name.
     */
    int themeStyle = -1;
    /**
     * Together with the track index this survives a permission round trip, -1 meaning none. The
     * code doubles as the permission request code: 1 ringtone, 2 notification, 3 alarm, mapped to
     * sound types 1, 2 and 4 when the sound is set, so a granted request 3 on track 5 calls
     * setAsSound(5, 4).
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused for every message; its text is replaced before each show.
     */
    private Toast toast = null;
    private int activeColor = 0xdfffffff; // Color of action buttons and indicators
    private int inactiveColor = 0xdfffffff; // Color of inactive action items
    /**
     * Both flags are cleared together in onStop. bindRequested keeps onStart and playTrackAt from
     * binding a second time while a bind is still waiting for its connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that creates the activity; the info fetch posts its
     * results here so the dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect, aligns the two playlists: if the service already holds this playlist it is
     * adopted so index and state match; if the service holds nothing, this playlist is handed
     * over; if it holds a different one, both are left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceReference holds an AudioService; any
            // other binder fails the casts.
            Audio156603.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio156603.this.serviceBound = true;
            Audio156603.this.updateSeekBar();
            // Resuming on a paused track starts the blinking time label, the same cue
            // AudioServiceReceiver gives when playback pauses.
            if (Audio156603.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                Audio156603.this.startBlinking();
            }
            if (Audio156603.this.playlist != null && Audio156603.this.audioService != null)
            {
                Playlist servicePlaylist = Audio156603.this.audioService.getPlaylist();
                // A null or empty service playlist falls to the else branch, so a fresh service
                // always receives this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // A different playlist in the service is left playing; isPlayingPlaylist then
                    // reports false and the controls stay detached from it.
                    if (Audio156603.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here the activity and service share one Playlist object, so index,
                        // shuffle order and playback state are the same in both.
                        Audio156603.this.playlist = servicePlaylist;
                        // Every path that hands a playlist to the service also resets
                        // startIndex to 0 and clears continue-playing.
                        Audio156603.this.audioService.startIndex = 0;
                        Audio156603.this.audioService.setContinuePlaying(false);
                        TrackListAdapter adapter = (TrackListAdapter) Audio156603.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    Audio156603.this.audioService.setPlaylist(Audio156603.this.playlist);
                    Audio156603.this.audioService.startIndex = 0;
                    Audio156603.this.audioService.setContinuePlaying(false);
                }
                // A refresh requested before the service was bound is carried out here, starting
                // from the first track.
                if (Audio156603.this.pendingPlaybackRefresh)
                {
                    Audio156603.this.playTrackAt(0);
                    Audio156603.this.pendingPlaybackRefresh = false;
                }
            }
            // Runs whether or not a playlist exists, so the shuffle and repeat icons always
            // reflect the stored modes once the service connects.
            Audio156603.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            Audio156603.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder pattern as the audio connection; the cache is then asked for the data
            // file named for this screen.
            Audio156603.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio156603.this.cacheConnected = true;
            Audio156603.this.cacheService.requestCache("Audio156603_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio156603.this.cacheConnected = false;
            // With the service gone, the cache listener is dropped as well.
            Audio156603.this.cacheListener = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio156603.this.currentTimeView != null)
            {
                // The flag flips after each tick, so the label alternates between VISIBLE and
                // INVISIBLE. INVISIBLE keeps the layout space, so the row does not shift while
                // blinking.
                if (Audio156603.this.blinkVisible)
                {
                    Audio156603.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio156603.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio156603.this.blinkVisible = !Audio156603.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label, then posts itself again after 1000 ms only
     * while the service is playing, so the chain ends by itself on pause or stop; updateSeekBar
     * starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio156603.this.audioService != null)
            {
                if (Audio156603.this.seekBar != null)
                {
                    int position = Audio156603.this.audioService.getCurrentPosition();
                    // -1 means the service has no position to report, so the label falls back to
                    // "0:00".
                    if (position != -1)
                    {
                        Audio156603.this.seekBar.setProgress(position);
                        Audio156603.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        Audio156603.this.seekBar.setProgress(position);
                        Audio156603.this.setCurrentTimeText("0:00");
                    }
                    if (Audio156603.this.audioService.isPlaying())
                    {
                        Audio156603.this.seekBar.postDelayed(Audio156603.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", year "2001" gives
     * "Song (A, 2001)". A remote item then gets " " plus its uri appended. With no title the uri
     * alone is used, and with neither the label is "". A label passes through
     * R.string.listening_to; an empty one stays empty, so the caller shares the app name.
     */
    private String buildTrackLabel(AudioItem item)
    {
        // Detail parts are added only when present and joined by ", " inside one pair of brackets.
        // Example: title "Song" with no artist, album "B" and year "1999" gives "Song (B, 1999)";
        // a title with no details stays "Song".
        String label;
        if (item != null)
        {
            label = item.title;
            if (label != null && label.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = label + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    label = details + ")";
                }
                // The uri is appended only after a title; an untitled item falls to the branch
                // below and uses its uri whether or not it is shareable.
                if (item.hasShareableUri())
                {
                    if (label.length() > 0)
                    {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    label = item.uri;
                }
                else
                {
                    label = "";
                }
            }
        }
        else
        {
            label = "";
        }
        // Only a non-empty label is wrapped in the listening_to template, so callers can test for
        // "" to choose their own fallback text.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Second step of setting a sound, after the write-settings check. soundType is the request
     * code 1, 2 or 3; both values are stored first so the asynchronous grant in
     * onRequestPermissionsResult knows which track and which sound to set.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user declined before, an explanation is shown first and the system request
            // is made only after they press OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Any outcome other than positive drops the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio156603.this.pendingRequestCode = -1;
                                        Audio156603.this.pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio156603.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio156603.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio156603.this.pendingRequestCode = -1;
                                        Audio156603.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio156603.this.pendingRequestCode = -1;
                                Audio156603.this.pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // The request code carries the sound type, so onRequestPermissionsResult can tell
                // ringtone, notification and alarm requests apart.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else
        {
            // Permission already held: request code 3 is turned into sound type 4 here, matching
            // the mapping in onRequestPermissionsResult.
            switch (soundType)
            {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Cleared so a later result callback cannot reuse a request that has already been
            // served.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file; maxAgeMillis limits how old a
     * saved copy may be, 0 being passed while track info is being restored. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent playlistIntent = new Intent("com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.action.LOAD", null,
                this, Audio156603_PlaylistManager.class);
        playlistIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156603_playlist.json");
        playlistIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata result)
    {
        // Compared by reference, so only null or the very instance returned by StreamMetadata.empty()
        // counts as "no data".
        if (result != null && result != StreamMetadata.empty())
        {
            // Example: item title "Radio X" and song title "Tune" give "Radio X", a blank line,
            // then "Tune"; an empty song title leaves just "Radio X".
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each filled into its string resource.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(result.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied on this path, so onPrepareDialog hides those
        // three sections for metadata results.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by fetch callbacks. Task and item are cleared at once so a state save cannot restart
     * the finished fetch; the dialog work is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates it fresh; the info is filled before dialog 2 is shown so
                    // onPrepareDialog sees the new texts.
                    Audio156603.this.removeDialog(3);
                    Audio156603.this.fillTrackInfo(item, result);
                    Audio156603.this.trackInfoScrollY = 0;
                    Audio156603.this.showingTrackInfo = true;
                    Audio156603.this.showDialog(2);
                    Audio156603.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over, so its task and item are dropped. The texts are emptied and the scroll
     * offset goes back to the top, so nothing of an earlier track is left.
     */
    void clearTrackInfoFields()
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * Writes the texts into the text fields of the info view, once the view has been built.
     * onPrepareDialog shows or hides each section by its text.
     */
    void updateTrackInfoFields()
    {
        // The findViewById results are used without null checks, so the info layout must contain
        // all six text views.
        if (this.trackInfoView != null)
        {
            ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(this.trackInfoTitle);
            ((TextView) this.trackInfoView.findViewById(R.id.artist_text)).setText(this.trackInfoArtist);
            ((TextView) this.trackInfoView.findViewById(R.id.album_text)).setText(this.trackInfoAlbum);
            ((TextView) this.trackInfoView.findViewById(R.id.year_text)).setText(this.trackInfoYear);
            ((TextView) this.trackInfoView.findViewById(R.id.shoutcast_text)).setText(this.trackInfoShoutcast);
            ((TextView) this.trackInfoView.findViewById(R.id.description_text)).setText(this.trackInfoDescription);
        }
    }

    /**
     * While the info shows, its view is scrolled to the saved offset, also when there is no
     * description (onPrepareDialog scrolls only along with one).
     */
    void refreshTrackInfoView()
    {
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
        }
    }

    /**
     * SHUFFLE only changes the tint to the active color and keeps the current drawable; every
     * other mode restores the shuffle drawable with the inactive tint. Without the indicator view
     * nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, repaints the icon,
     * persists it under "PLAYLIST_MODE" and optionally shows a toast; the menu path passes null to
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (this.audioService != null)
        {
            audioPlaylist = this.audioService.getPlaylist();
        }
        else
        {
            audioPlaylist = null;
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the activity's, so
            // when both hold the very instance that was just shuffled it is not shuffled a second
            // time. With no activity playlist it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !audioPlaylist.hasSameOrder(this.playlist) : true))
            {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the
     * active color, OFF and unknown modes with the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter and the activity playlist through its
     * field; the value persists under "REPEAT_MODE" and is read back by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press and touches outside the dialog.
     */
    private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(confirmText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; otherwise
     * play shows. GONE lets the two buttons share one slot. Views are looked up lazily because
     * onCreate may run before the controls exist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the cache path
     * for that uri.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getItemPath(uri)).exists();
    }

    /**
     * A null uri is never different; while lastBadHtml is null every non-null uri counts as
     * different, so a fetch is attempted.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult checks before resuming through
     * setSoundWithPermission; any other outcome drops the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio156603.this.pendingRequestCode = -1;
                                Audio156603.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradario.teloletbuskekinian"));
                                Audio156603.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                Audio156603.this.pendingRequestCode = -1;
                                Audio156603.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio156603.this.pendingRequestCode = -1;
                        Audio156603.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Carries the audio service's current track over into a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            // With no service playlist the index search is skipped, and the new playlist is handed
            // over below without a copied state.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // When the service's list still has the content of the old activity playlist, the
                // new one keeps its own index; otherwise the service's current track has to be
                // found in the new list.
                if (!servicePlaylist.contentEquals(this.playlist))
                {
                    // A different playlist playing in the service is left untouched, and the new
                    // playlist is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is used when its entry is still the playing item.
                    // Example: index 3 holding the playing item makes 3 the new index; otherwise
                    // the playing item is searched in the new list by item, then by uri, and -1 is
                    // used when neither matches.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state keeps the rows showing playing or paused after the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service's start index is reset with every handover.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    /**
     * color -1 means the active color comes from the toolbar theme style; if that style cannot be
     * resolved the previous active color stays. The inactive color starts equal to the active one
     * and becomes the style's secondary color when the style resolves.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.activeColor = ThemeAttributes.getColorFromStyle(ThemeAttributes.getThemeStyle(this, themeId));
            }
        }
        else
        {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.inactiveColor = ThemeAttributes.getSecondaryColorFromStyle(ThemeAttributes.getThemeStyle(this, themeId), this.activeColor);
        }
        // Transport buttons, title and time labels take the active color; the shuffle and repeat
        // indicators start inactive and updateModeIcons may tint them active afterwards.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for a ringtone (type 1) a phone radio. The actual write is left to
     * SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // The item is not looked up until external storage is confirmed mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex))
                {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                else
                {
                    audioItem = null;
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // getSoundTypeName accepts only 1, 2 and 4, so callers must have turned
                        // request code 3 into sound type 4 before arriving here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasPhoneService() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item and the playlist's asset folder travel in the intent, so the
                        // service can locate the file without this activity.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.assetFolder);
                        ringtoneIntent.putExtra("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Lazy lookup, as for the other labels; a layout without the view makes the call do nothing.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * The playlist index changes even if nothing can be played. Playback starts only when the
     * adapter has an item at that index and a service reference exists.
     */
    private void playTrackAt(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setContinuePlaying(false);
            // The same intent both starts the service with the track index and, if needed, binds
            // to it.
            Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioIntent.putExtra("com.dradario.teloletbuskekinian.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            // Clearing the cached title view makes the next updateSeekBar read the now-playing
            // text again, so the title follows the new track.
            this.titleView = null;
            // Without a binding the same intent is also used to bind; onServiceConnected then
            // refreshes the seek bar, which is why it is refreshed directly only when already
            // bound.
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name and throws IllegalArgumentException on any
     * other value, including the request code 3.
     */
    private String getSoundTypeName(int soundType)
    {
        String typeName;
        switch (soundType)
        {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Publishes a track-less playlist description for this screen, with its asset path, current
     * modes and activity class, as the manager's current playlist, then sends the four resource
     * array ids so the manager can build and save the full list. The result comes back as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent expanderIntent = new Intent("com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio156603_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio156603/playlist_626618_417767_156603";
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio156603_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio156603_track_files);
        expanderIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio156603_track_titles);
        expanderIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio156603_track_descriptions);
        expanderIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio156603_track_types);
        expanderIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156603_playlist.json");
        expanderIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        // Display some progress
        startRefreshAnimation();
    }

    /**
     * statusText is kept even when the title view is missing, so the text is saved and can be
     * shown after recreation.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (this.titleView == null)
        {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    // Update the track list view from the current playlist
    private void refreshPlaylistView()
    {
        if (this.recyclerView != null)
        {
            // The first call creates the adapter with this activity as its listeners; later calls
            // only swap the playlist into the existing adapter.
            if (this.recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio156603));
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores the scroll position that saveListState stored in this activity's own
                // preferences file; 0 when none was saved.
                int positionIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(positionIndex);
                }
            }
            if (this.pendingPlaybackRefresh && this.playlist != null && this.audioService != null)
            {
                boolean playlistEquals = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Starts track 0 when the service is stopped, or when it is paused on a different
                // playlist; a pause on this playlist is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistEquals)
                {
                    playTrackAt(0);
                }
                this.pendingPlaybackRefresh = false;
            }
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF. valueOf never returns null and throws on an
     * unknown name, so the fallbacks below are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, defaulting to SEQUENTIAL under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradario.teloletbuskekinian.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Store the list position and the current track of the playlist
    private void saveListState()
    {
        if (this.layoutManager != null)
        {
            // -1 when no row is fully visible, for example with an empty list, so 0 is stored
            // instead.
            int positionIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionIndex == -1)
            {
                positionIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", positionIndex);
                    if (this.playlist != null)
                    {
                        // Playback state and current index are stored only when a playlist exists;
                        // the list position is stored regardless.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard used by most controls: true only when a service reference exists and it holds the
     * same playlist as this activity.
     */
    private boolean isPlayingPlaylist()
    {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 the write-settings permission is granted at install, so no runtime
        // check is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE is a device without a phone radio. A missing
     * TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the menu exists the request is remembered in showRefreshProgress, and
     * onCreateOptionsMenu calls this again once the refresh item is found.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.showRefreshProgress = false;
        }
        else
        {
            this.showRefreshProgress = true;
        }
    }

    /**
     * The label is forced visible because the timer may stop during an invisible phase. Nothing
     * happens until the label has been looked up.
     */
    private void stopBlinking()
    {
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is cleared even without a menu item, which cancels a deferred start as well.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.showRefreshProgress = false;
    }

    // Show or hide the seekbar and keep the track position updated
    private void updateSeekBar()
    {
        // Looked up on every call, not lazily, because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // The bar is enabled only while this activity's playlist is the one in the service;
            // otherwise it stays disabled and no listener is set.
            if (this.audioService != null && isPlayingPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    // The maximum is the duration and the progress is the position, both in the
                    // same units that TimeFormatter.formatTime takes.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set here only when titleView is null, which happens after
                    // playTrackAt or onStop, so a title set by a broadcast is not overwritten on
                    // every refresh.
                    if (this.titleView == null)
                    {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress chain; a paused or stopped service gets a
                    // single snapshot instead.
                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // Replaced on every call. Only drags by the user matter: the service seeks only
                // while it plays this playlist, but the time label follows the thumb in either
                // case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio156603.this.audioService != null)
                        {
                            if (Audio156603.this.isPlayingPlaylist())
                            {
                                Audio156603.this.audioService.seekTo(progress);
                            }
                            Audio156603.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // Play and pause visibility follows the service state each time the bar is
                // refreshed.
                updatePlayPauseVisibility(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar and label back to the start, looking the bar up if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * save request starts; the PLAYLIST_SAVED reply causes no action in the receiver.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.action.SAVE", null,
                this, Audio156603_PlaylistManager.class);
        playlistIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", "Audio156603_playlist.json");
        Audio156603_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(playlistIntent);
    }

    private void startBlinking()
    {
        if (this.blinkTimer != null)
        {
            this.blinkTimer.start();
        }
    }

    /**
     * Both icons follow the persisted modes, which makes preferences the source of truth over the
     * playlist fields.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onItemPlay(int trackIndex)
    {
        if (trackIndex >= 0)
        {
            playTrackAt(trackIndex);
        }
    }

    /**
     * Each action is encoded as a group id with the track index as item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
        {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null)
            {
                // The info entry is offered only when the playlist returns an item; otherwise a
                // generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check setAsSound repeats
            // later.
            if (this.ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when the system write-settings screen was opened. The
        // permission is re-checked here because the result code does not report whether it was
        // granted.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Resuming needs both pending values; setSoundWithPermission then goes on to the
                // storage permission step.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 without a playlist.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.dradario.teloletbuskekinian.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist it moves the track itself; otherwise only
                // the local index moves and the rows are redrawn, with no playback started.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Anything other than SEQUENTIAL counts as shuffled, so one tap always toggles
                // between the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing the new mode in a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateTrackContextMenu; -1 goes to the
        // superclass. Every group listed below reports the event as handled, even when its guards
        // let nothing happen.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                // Sound entries check write-settings access first; without it the system screen is
                // opened and the request resumes in onActivityResult, otherwise it goes straight
                // to the storage permission step. Request codes 1, 2 and 3 stand for ringtone,
                // notification and alarm.
                case 1:
                    if (this.ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled)
                    {
                        Intent sendIntent;
                        if (this.playlist != null)
                        {
                            // The share text comes from buildTrackLabel, and an empty label falls
                            // back to listening_to with the app name.
                            AudioItem shareTrack = this.playlist.getItem(itemId);
                            if (shareTrack != null)
                            {
                                String label = buildTrackLabel(shareTrack);
                                String shareText = label.length() == 0
                                        ? getString(R.string.listening_to, AppDefaults.getAppName(this, this.themeStyle))
                                        : label;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null)
                    {
                        AudioItem labelItem = this.playlist.getItem(itemId);
                        if (labelItem != null)
                        {
                            labelItem.type.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            this.pendingTrackInfoItem = labelItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null)
                    {
                        AudioItem labelItem = this.playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are fetched. Group 11
                        // downloads with autoplay on and group 12 with it off; without a bound
                        // cache service the request goes to AudioCacheService by intent.
                        if (labelItem != null && labelItem.isDownloadable() && !labelItem.type.isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(labelItem.uri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", labelItem.uri);
                                downloadIntent.putExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null)
                    {
                        AudioItem labelItem = this.playlist.getItem(itemId);
                        if (labelItem != null && labelItem.isDownloadable() && !labelItem.type.isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(labelItem.uri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", labelItem.uri);
                                downloadIntent.putExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; no intent fallback is used.
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem labelItem = this.playlist.getItem(itemId);
                        if (labelItem != null)
                        {
                            this.cacheService.cancelDownload(labelItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    break;
                case 15:
                    playTrackAt(itemId);
                    break;
                case 16:
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service is playing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setContinuePlaying(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setContinuePlaying(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean changed;
                        // Rewinds the current track of the playing playlist to 0 and clears its
                        // stored progress. For any other row only the stored progress is reset,
                        // which needs the cache service; the rows are redrawn only when something
                        // changed.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setContinuePlaying(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null)
                            {
                                this.cacheService.setItemProgress(this.playlist.getUriAt(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setItemProgress(this.playlist.getUriAt(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null)
                    {
                        AudioItem labelItem = this.playlist.getItem(itemId);
                        if (labelItem != null)
                        {
                            if (this.cacheService != null)
                            {
                                // Deletion uses the bound cache service when present, else a
                                // DELETE intent to AudioCacheService.
                                this.cacheService.deleteCachedFile(labelItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.dradario.teloletbuskekinian.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", labelItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly, skipping the handled flag
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the controls must be inflated before their listeners are attached, and
        // the recycler must exist before refreshPlaylistView can fill it further down.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio156603_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub, so no empty control bar takes space.
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is used without a null check, so the layout must contain it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeStyle == -1)
        {
            this.themeStyle = AppDefaults.getDefaultStyle(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Track info state, title and menu flags come back from the keys written in
            // onSaveInstanceState.
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in progress or the info dialog was open; either case
            // suppresses the age limit of the reload below.
            restoringTrackInfo = this.pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        this.pendingPlaybackRefresh = false;
        // When the manager is idle the playlist is set up now; while it is loading or expanding,
        // its broadcast will deliver the playlist later.
        if (!Audio156603_PlaylistManager.isLoading(this))
        {
            // Whether the playlist must be expanded is decided by the track types and files
            // arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio156603_track_types,
                    R.array.Audio156603_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Reload a playlist older than one day, unless track info is being restored
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A plain playlist is built synchronously from the four resource arrays, with the
                // stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistPath = "Audio156603/playlist_626618_417767_156603";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio156603_track_files,
                        R.array.Audio156603_track_titles,
                        R.array.Audio156603_track_descriptions,
                        R.array.Audio156603_track_types);
                trackExpander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                this.playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A manager that is still busy leaves the flags to be computed on a fresh start; after
            // recreation they come from the bundle.
            if (savedInstanceState == null)
            {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio156603_track_types, R.array.Audio156603_track_files);
            }
            // An expansion still running shows the spinner, which the expanded or error broadcast
            // will stop.
            if (Audio156603_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads content ads into the layout's ad container.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors for theme colors until onToolbarSwatchReady supplies an
        // accent color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 shows the info view; its creation stores the view used by the fill, save
            // and scroll methods. OK and cancel clear showingTrackInfo, so a later save does not
            // reopen it.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int which)
                    {
                        Audio156603.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        Audio156603.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
            {
                // Dialog 3 is the indeterminate spinner shown while a fetch runs; cancelling it
                // cancels the task and removes the dialog so the next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (Audio156603.this.trackInfoTask != null)
                        {
                            Audio156603.this.trackInfoTask.cancel(true);
                            Audio156603.this.trackInfoTask = null;
                            Audio156603.this.pendingTrackInfoItem = null;
                            Audio156603.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share becomes an always-visible action with its icon, or is removed from the menu.
        if (this.shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // An unfinished fetch is cancelled so its callback cannot update a destroyed activity.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String text = "";
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // followed by the current item's shareable uri; without a track the playlist's
                // current item gives the label. Example: title T with shareable uri U gives
                // listening_to(T) + " " + U.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + playingItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    text = buildTrackLabel(this.playlist.getCurrentItem());
                }
                // Nothing to share falls back to listening_to with the app name, so the share
                // sheet never gets empty text.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppDefaults.getAppName(this, this.themeStyle))
                        : text;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it afterwards.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            // Shuffle choices return false, which also lets the superclass see the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices act only when a playlist exists; otherwise the superclass gets
                // the item.
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is asked only when no case above handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving the list position here keeps it current even when the activity is not stopped.
        saveListState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each section, made of heading, divider line and text, is shown only when its text is
        // non-empty, and hidden with GONE so empty ones take no space. A missing title falls back
        // to track_has_no_title.
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View trackInfoHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoDivider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDivider != null)
                    {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(this.trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDivider != null)
                    {
                        trackInfoDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = this.trackInfoView.findViewById(R.id.album_heading);
                trackInfoDivider = this.trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDivider != null)
                    {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(this.trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDivider != null)
                    {
                        trackInfoDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = this.trackInfoView.findViewById(R.id.year_heading);
                trackInfoDivider = this.trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDivider != null)
                    {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(this.trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDivider != null)
                    {
                        trackInfoDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDivider != null)
                    {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(this.trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDivider != null)
                    {
                        trackInfoDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = this.trackInfoView.findViewById(R.id.description_heading);
                trackInfoDivider = this.trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDivider != null)
                    {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(this.trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog's layout pass, when the
                            // text has a height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio156603.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDivider != null)
                    {
                        trackInfoDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for the stored item. Live streams use an HTML task unless
            // their uri equals lastBadHtml; files use an asset task or a remote task depending on
            // where they live.
            final AudioItem trackInfoItem = this.pendingTrackInfoItem;
            if (trackInfoItem != null)
            {
                if (trackInfoItem.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(trackInfoItem.uri))
                    {
                        this.pendingTrackInfoItem = trackInfoItem;
                        Audio156603_TrackResultListener trackInfoCallback = new Audio156603_TrackResultListener(this, trackInfoItem);
                        HtmlInfoTask htmlTask = new HtmlInfoTask(trackInfoCallback);
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{trackInfoItem.uri});
                    }
                    else
                    {
                        // Showing empty metadata yields just the title and description, with the
                        // listener section hidden.
                        showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    this.pendingTrackInfoItem = trackInfoItem;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, trackInfoItem);
                    if (trackInfoItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetTask;
                        try
                        {
                            String fileName = trackInfoItem.uri;
                            // The screen's own asset folder is used while no playlist exists yet.
                            String folder = this.playlist != null ? this.playlist.assetFolder : "Audio156603/playlist_626618_417767_156603";
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null
                            // or empty folder uses the uri alone. Until a playlist that is still
                            // loading arrives, the screen's own folder is used.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is dropped and a
                            // runnable posted to the handler shows the info for the item without
                            // tag data.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new Audio156603_ShowTrackInfoRunnable(this, trackInfoItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            }
            else if (this.handler != null)
            {
                // With no item to fetch the spinner is removed, posted so it runs after showDialog
                // has finished with it.
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Audio156603.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the stored modes each time the menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem shuffleOption = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleOption != null)
                {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId;
                switch (mode)
                {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatOption = repeatMenu.findItem(repeatItemId);
                if (repeatOption != null)
                {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Permission request codes 1, 2 and 3 map to sound types 1, 2 and 4; a denied or
                // empty result sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes handed to the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react: an expanded status rebuilds the playlist and a saved
        // one is reloaded if under a day old; any other status changes nothing.
        if (this.playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio156603_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only while a fetch runs, so its absence after recreation
        // means no fetch needs restarting.
        if (this.pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The service is bound with a START intent; bindRequested blocks a second bind until
        // onStop releases it.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the audio service
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            Intent audioIntent = new Intent("com.dradario.teloletbuskekinian.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already held, and onStop unregisters and clears
        // it, so registrations stay one per start.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.dradario.teloletbuskekinian.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dradario.teloletbuskekinian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dradario.teloletbuskekinian.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dradario.teloletbuskekinian.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dradario.teloletbuskekinian.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dradario.teloletbuskekinian.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Setup the seekbar and timeline
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio156603_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still waiting for its connection is released too. Unbinding clears both flags, so
        // onStart binds again.
        if (this.serviceBound || this.bindRequested)
        {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null)
        {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cleared views are found again on the next use, and the spinner is stopped so none is
        // left on the menu.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // -1 means no primary color, so the control bar keeps its background; the accent is passed
        // on even when it is -1, which selects theme colors.
        if (primaryColor != -1)
        {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dradario.teloletbuskekinian.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dradario.teloletbuskekinian.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is updated only when
                // connected and holding either no playlist or the same playlist as the old
                // activity one. Example: a service playing another playlist keeps it.
                if (Audio156603.this.audioService == null
                        || Audio156603.this.audioService.getPlaylist() != null
                        && !Audio156603.this.audioService.getPlaylist().isSamePlaylist(Audio156603.this.playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio156603.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio156603.this.getShuffleMode();
                Playlist loadedPlaylist = Audio156603_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The stored modes override those in the loaded file, so a load never changes
                    // the user's choice.
                    Audio156603.this.playlist = loadedPlaylist;
                    Audio156603.this.playlist.repeatMode = repeatMode;
                    Audio156603.this.playlist.shuffleMode = shuffleMode;
                    Audio156603.this.syncServicePlaylist(Audio156603.this.playlist);
                    Audio156603.this.refreshPlaylistView();
                    Audio156603.this.updateModeIcons();
                    // The loaded playlist is written straight back through the manager.
                    Audio156603.this.savePlaylist();
                    if (updateService)
                    {
                        Audio156603.this.audioService.setPlaylist(Audio156603.this.playlist);
                        Audio156603.this.audioService.startIndex = 0;
                    }
                    Audio156603.this.updateSeekBar();
                    // Blinking resumes when the service is paused on this playlist.
                    if (Audio156603.this.audioService != null && Audio156603.this.isPlayingPlaylist()
                            && Audio156603.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        Audio156603.this.startBlinking();
                    }
                }
            }
            else if ("com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays.
                Audio156603.this.expandPlaylist();
            }
            else if ("com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same update rule as for a loaded playlist; no save is requested here because the
                // expand request already asked the manager to save afterwards.
                if (Audio156603.this.audioService == null
                        || Audio156603.this.audioService.getPlaylist() != null
                        && !Audio156603.this.audioService.getPlaylist().isSamePlaylist(Audio156603.this.playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio156603.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio156603.this.getShuffleMode();
                Playlist expandedPlaylist = Audio156603_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    Audio156603.this.playlist = expandedPlaylist;
                    Audio156603.this.playlist.repeatMode = repeatMode;
                    Audio156603.this.playlist.shuffleMode = shuffleMode;
                    Audio156603.this.syncServicePlaylist(Audio156603.this.playlist);
                    Audio156603.this.refreshPlaylistView();
                    Audio156603.this.updateModeIcons();
                    if (updateService)
                    {
                        Audio156603.this.audioService.setPlaylist(Audio156603.this.playlist);
                        Audio156603.this.audioService.startIndex = 0;
                    }
                }
                Audio156603.this.stopRefreshAnimation();
            }
            else if (!"com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Audio156603.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored entirely unless the service is playing this activity's
            // playlist.
            if (Audio156603.this.isPlayingPlaylist())
            {
                if ("com.dradario.teloletbuskekinian.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.STATE");
                    intent.getIntExtra("com.dradario.teloletbuskekinian.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or unknown.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows the pause button early and resets the timeline for the
                        // track being loaded.
                        case Preparing:
                            if (Audio156603.this.audioService != null)
                            {
                                Audio156603.this.setTrackTitle(Audio156603.this.audioService.getNowPlayingText());
                            }
                            Audio156603.this.updatePlayPauseVisibility(true);
                            Audio156603.this.stopBlinking();
                            if (Audio156603.this.seekBar != null)
                            {
                                Audio156603.this.seekBar.setProgress(0);
                            }
                            Audio156603.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio156603.this.resetSeekBar();
                            Audio156603.this.updatePlayPauseVisibility(false);
                            Audio156603.this.stopBlinking();
                            // A stop blanks the title unless it already shows the no_track text.
                            if (Audio156603.this.statusText != null
                                    && !Audio156603.this.statusText.equals(Audio156603.this.getString(R.string.no_track)))
                            {
                                Audio156603.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar rereads duration and position and restarts the
                            // progress chain for the playing track.
                            Audio156603.this.updateSeekBar();
                            Audio156603.this.updatePlayPauseVisibility(true);
                            Audio156603.this.stopBlinking();
                            break;
                        case Paused:
                            Audio156603.this.updatePlayPauseVisibility(false);
                            Audio156603.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so their indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio156603.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dradario.teloletbuskekinian.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Audio156603.this.seekBar != null)
                    {
                        // A missing extra reads as position 0.
                        int position = intent.getIntExtra("com.dradario.teloletbuskekinian.extra.SEEK_POSITION", 0);
                        Audio156603.this.seekBar.setProgress(position);
                        Audio156603.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.dradario.teloletbuskekinian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text arriving while the
                    // service is stopped is blanked unless the title already shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        if (Audio156603.this.audioService != null
                                && Audio156603.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio156603.this.statusText != null
                                && !Audio156603.this.statusText.equals(Audio156603.this.getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    else
                    {
                        nowPlaying = Audio156603.this.getString(R.string.no_track);
                    }
                    Audio156603.this.setTrackTitle(nowPlaying);
                }
                else if (!"com.dradario.teloletbuskekinian.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dradario.teloletbuskekinian.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; TRACK_CHANGED causes no action.
                    String errorMessage = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        Audio156603.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the audio service
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Must be set before execute; the scan reads the playlist and services through it.
         */
        Audio156603 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean refreshList;
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                // Caching permission decides whether downloaded flags stay valid, queueing
                // permission whether queued items may start downloading.
                boolean cacheAvailable = NetworkPolicy.isCachingAllowed();
                boolean downloadAllowed = NetworkPolicy.isQueueingAllowed();
                if (this.activity.audioService != null)
                {
                    boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist plays, playingPlaylist is false, which already keeps
                    // every current-item branch off whatever isCurrent says.
                    AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    refreshList = false;
                    // Each loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (this.activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is not allowed now or
                                // the cached file no longer exists.
                                if (cacheItem.downloaded && !(cacheAvailable && this.activity.isCachedFileAvailable(uri)))
                                {
                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                    refreshList = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playingPlaylist || !isCurrent))
                                {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    refreshList = true;
                                }
                            }
                            // The current track is then marked streaming, playing or paused from
                            // the live service state.
                            if (playingPlaylist && isCurrent)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        refreshList = true;
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        refreshList = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are checked.
                    int count = this.activity.playlist.size();
                    refreshList = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri) && this.activity.cacheService.getItem(uri).downloaded
                                    && !(cacheAvailable && this.activity.isCachedFileAvailable(uri)))
                            {
                                this.activity.cacheService.setItemDownloaded(uri, false);
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            else
            {
                refreshList = false;
            }
            // The flag tells onPostExecute whether any cache state changed.
            return new Boolean(refreshList);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshList = (Boolean) result;
            // The list is redrawn only when the scan finished uncancelled and changed something.
            if (!isCancelled() && refreshList && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Carries the item that was requested, so the result is shown for that item even if the
     * selection changed since. It hears the file tasks: the file's tags go to
     * Audio156603_TrackInfoReadyCallback, which shows its artist, album and year; a file that could
     * not be read ends in Audio156603_TrackInfoErrorRunnable's message.
     */
    private final class TrackInfoCallback implements BaseTrackInfoTask.TrackInfoListener
    {
        final AudioItem audioItem;
        final Audio156603 audio;

        public TrackInfoCallback(Audio156603 audio, AudioItem audioItem)
        {
            this.audio = audio;
            this.audioItem = audioItem;
        }

        @Override
        public void onRequestCompletion(StreamMetadata result)
        {
            // The metadata is wrapped as TrackInfo and handed on with the item that was requested.
            TrackInfo info = new TrackInfo(result);
            new Audio156603_TrackInfoReadyCallback(this.audio, this.audioItem).onInfoLoaded(info);
        }

        @Override
        public void onRequestError(String uri)
        {
            // The texts are emptied first so no earlier track's info shows; the error message is
            // then posted to the activity's handler.
            this.audio.clearTrackInfoFields();
            this.audio.handler.post(new Audio156603_TrackInfoErrorRunnable(this.audio));
        }
    }
}
