/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, chosen by the intent action, and reports each outcome with a broadcast carrying
 * the filename, playlist id or status name. A successful load or expand replaces the static
 * currentPlaylist, which a later expand or save reads, so a playlist must be loaded before it can
 * be expanded or saved. Each status change is written to private SharedPreferences, so other
 * components can query progress through the static readStatus and is* helpers. A CANCEL intent
 * takes effect in onStartCommand, ahead of queued work, by flagging the running store or expander.
 */
package com.dradario.teloletbuskekinian;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio156601_PlaylistManager extends IntentService {

    /**
     * Preferences file holding only the "STATUS" key, written by setStatus and read by readStatus;
     * renaming it orphans any status already stored.
     */
    private static final String PREFERENCES = "com.dradario.teloletbuskekinian.Audio156601.PlaylistManager";
    public static final String BROADCAST_ERROR = "com.dradario.teloletbuskekinian.Audio156601.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradario.teloletbuskekinian.Audio156601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dradario.teloletbuskekinian.Audio156601.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradario.teloletbuskekinian.Audio156601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dradario.teloletbuskekinian.Audio156601.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_EXPAND = "com.dradario.teloletbuskekinian.Audio156601.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.dradario.teloletbuskekinian.Audio156601.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.dradario.teloletbuskekinian.Audio156601.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dradario.teloletbuskekinian.Audio156601.PlaylistManager.action.CANCEL";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradario.teloletbuskekinian.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME = "com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradario.teloletbuskekinian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared by every instance in the process, so its value survives the service stopping between
     * intents; set after a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile; it is never reset, so it lasts for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus so broadcasts can report it without reading
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store and expander of the request in progress, kept so onStartCommand and onDestroy can
     * cancel them from another thread.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio156601_PlaylistManager() {
        super("Audio156601_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it is fresh; every other outcome returns null and
     * leaves the reason in status. A maxAgeMillisecs of 0 or less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        playlistFile = new Playlist.PlaylistStore();
        try {
            if (playlistFile != null) {
                // The clock is read before loading so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load that throws nothing sets no status here, so status
                // stays LOADING as set by onHandleIntent.
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    long age = now - playlistFile.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // the default maximum of 86,400,000 ms and a file saved 90,000,000 ms ago, age
                    // exceeds the maximum, so the result is null with status STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file is told apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
                    e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Reads the status persisted by setStatus, returning UNKNOWN when none has been written yet;
     * it needs only a context, so any component can call it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename falls through to the error path below and is
     * reported as ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(p);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here skips the shared error path, which handles both rejected input
                // and a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Status is set before broadcasting because broadcastError copies the current status into
        // the intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field, then commits the name synchronously with commit rather than apply, so a
     * readStatus call right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers always get the status name under EXTRA_STATUS; the filename and playlist id are
     * added only when not null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can be followed
     * by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is reading or writing is marked cancelled unless status is SAVING, so a
        // save in progress is left to finish; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
            playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a load cancelled through onStartCommand
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation sends PLAYLIST_NOT_LOADED carrying
                        // status, which is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
                        // the store failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load or expand; with none, it
                // ends in ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four array ids default to 0, so a caller must supply each of them, as
                    // every one is passed to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename other than empty;
                    // savePlaylist itself rejects a null filename.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Metadata is copied from the source playlist so the expanded one
                            // keeps its id, title, description, category, author and language.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.language = playlist.language;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked before the result, so a cancel
                    // arriving during addTracks or build is reported even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so a receiver
                            // calling getCurrentPlaylist sees the expanded playlist; any save
                            // follows the broadcast.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the queue that onHandleIntent works
     * through, so a CANCEL can reach work already running. It flags this instance, cancels the
     * live store and expander, and stops the service; the CANCEL intent is still handed to the
     * superclass, which queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
