/*
 * Loads, expands and saves a playlist on a background worker thread, and reports each outcome to
 * the rest of the app through broadcasts. onHandleIntent sends each queued intent to loadPlaylist,
 * the expand branch or savePlaylist by its action. ACTION_CANCEL is handled earlier, in
 * onStartCommand, so it reaches work that is already running. The static currentPlaylist is
 * replaced by a successful load or expand and read by expand and save, so one of those, or
 * setCurrentPlaylist, must come first. Every status change goes through setStatus, which also
 * stores it in shared preferences so the static getStatus and is* helpers can read it without a
 * service instance.
 */
package com.dradario.teloletbuskekinian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time, in arrival order, on its own worker thread, so the
 * load, expand and save branches never overlap within one instance.
 */
public class Audio156602_PlaylistManager extends IntentService {

    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL does its work in onStartCommand, and its
     * later pass through onHandleIntent does nothing.
     */
    static final String ACTION_LOAD = "com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.action.CANCEL";

    /**
     * Extra keys for requests and broadcasts; EXTRA_STATUS carries a PlaylistStatus name and the
     * *_RES_ID extras carry string-array resource ids read by the expand branch.
     */
    static final String EXTRA_FILENAME = "com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dradario.teloletbuskekinian.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradario.teloletbuskekinian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcasts go out with CATEGORY_DEFAULT; BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED
     * carry EXTRA_STATUS so receivers can tell the cause.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.dradario.teloletbuskekinian.Audio156602.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key holding the last status name, written by setStatus and parsed back
     * by getStatus.
     */
    private static final String PREFERENCES_KEY = "com.dradario.teloletbuskekinian.Audio156602.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives the service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or write them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL and never reset in this class, so loads and expands handled afterwards
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio156602_PlaylistManager() {
        super("Audio156602_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it is no older than maxAgeMilliSecs. Otherwise it
     * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. For a cancelled or
     * failed store it leaves the caller's status unchanged. Example: with a one-day limit
     * (86,400,000 ms), a file stamped 90,000,000 ms ago is STALE. A stamp in the future gives a
     * negative age and is STALE too.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The store is kept in a field so onStartCommand and onDestroy can mark it cancelled while
        // it is still reading.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the read starts, so a slow read does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    // A limit of zero or less turns the age check off.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio156602_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and BROADCAST_ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(bcIntent);
                // Returning here skips the error path below, which every other route reaches.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is written with commit, which is synchronous, so it is on disk before the
     * broadcast that usually follows. A receiver that calls getStatus then sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the error status before calling
     * this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(bcIntent);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts for both isLoading and isSaving, so both are true while an expand runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is in the middle of reading or writing is marked CANCELLED, unless the
        // status is SAVING, in which case it is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit is one day; passing 0 or less accepts a file
                // of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrived during
                    // the read wins over a returned playlist. An expander left cancelled by an
                    // earlier expand also counts.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers can
                            // read it through getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(bcIntent);
                        }
                    } else {
                        // Covers stale, missing, unreadable and failed stores; EXTRA_STATUS tells
                        // receivers which one it was.
                        final Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(bcIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot, so a setCurrentPlaylist call during the expand does not
                // change which playlist is extended.
                final Playlist origPlaylist = currentPlaylist;
                String origId = null;
                Playlist newPlaylist = null;
                if (origPlaylist != null) {
                    origId = origPlaylist.id;
                    // Missing ids default to 0, and Resources.getStringArray throws
                    // NotFoundException for an id that does not resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id,
                                    origPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] urls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = origPlaylist.description;
                                playlistExpander.copyright = origPlaylist.copyright;
                                playlistExpander.author = origPlaylist.author;
                                playlistExpander.website = origPlaylist.website;
                                newPlaylist = playlistExpander.addTracks(urls, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // As with loading, a cancel during the build wins over a playlist that was
                    // returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.sendBroadcast(bcIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see that first
                        // and then SAVED or an error.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                    }
                } else {
                    // There is no current playlist to expand; a load or setCurrentPlaylist has to
                    // run first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel was already applied in onStartCommand, before this queued copy came
                // through.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so the flag and the cancel
        // calls reach work the worker thread is already doing. stopSelf then asks the service to
        // stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
