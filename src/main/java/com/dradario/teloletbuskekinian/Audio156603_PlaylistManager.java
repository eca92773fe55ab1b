/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. The playlist that was loaded or
 * expanded is kept in a static field that other components read through getCurrentPlaylist and
 * setCurrentPlaylist. Expand and save both read that field, so a successful load or a
 * setCurrentPlaylist call has to come first. Each step records its status in a field and in
 * private SharedPreferences, and the static helpers read it from there. A cancel request is
 * handled in onStartCommand on the main thread, which marks the running store and expander;
 * onHandleIntent checks those marks once its work returns.
 */
package com.dradario.teloletbuskekinian;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dradario.teloletbuskekinian.Playlist.PlaylistExpander;
import com.dradario.teloletbuskekinian.Playlist.PlaylistStore;
import com.dradario.teloletbuskekinian.Playlist.PlaylistStore.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio156603_PlaylistManager extends IntentService {
	/**
	 * The status name is stored under this file and key, so getStatus can read it from any
	 * ContextWrapper without a reference to the service.
	 */
	private static final String PLAYMANAGER_PREFS_FILE = "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dradario.teloletbuskekinian.Audio156603.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum file age in milliseconds; loadPlaylist treats any non-positive value as accepting a
	 * file of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISCS = "com.dradario.teloletbuskekinian.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradario.teloletbuskekinian.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradario.teloletbuskekinian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * When the max-age extra is absent, the default is 1 day × 86,400,000 ms = 86,400,000 ms.
	 */
	private static final long DAY_MILLISCS = 86400000L;
	private static final long DEFAULT_COMPLETE_LOAD_MMAX_AGE_DAYS = 1L;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Because this field is static, it outlives a single intent and a single service instance
	 * within the process.
	 */
	private static Playlist currentPlaylist;


	public Audio156603_PlaylistManager() {
		super("Audio156603_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone, so stopping the service does not mark a save in
		// progress as cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isReading() || store.isWriting())) {
			store.state = FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISCS, DEFAULT_COMPLETE_LOAD_MMAX_AGE_DAYS * DAY_MILLISCS);
				// A null or empty filename fails before any store is created; with a null name,
				// the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and takes precedence even
					// when a playlist was read.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (playlist == null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
					else {
						// The shared playlist is replaced before the broadcast is sent, so
						// receivers can fetch it with getCurrentPlaylist.
						currentPlaylist = playlist;
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is copied into a local so the rest of the step uses one
				// playlist even if setCurrentPlaylist is called meanwhile.
				final Playlist refPlaylist = currentPlaylist;
				if (refPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
				else {
					final String refPlaylistId = refPlaylist.id;
					// Callers must supply all four array ids. A missing id stays 0, and
					// getStringArray rejects it with Resources.NotFoundException.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving here. A null filename passes this check,
					// but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the expansion started skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, refPlaylist.id);
						return;
					}
					else if (refPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new PlaylistExpander(refPlaylist.id, refPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesArrayResId),
										titles = resources.getStringArray(titlesArrayResId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

								// The constructor takes only the id and title, so the rest of the
								// reference playlist's metadata is copied across to keep the
								// expanded playlist consistent.
								expander.description = refPlaylist.description;
								expander.author = refPlaylist.author;
								expander.category = refPlaylist.category;
								expander.language = refPlaylist.language;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the expander was cancelled during the build, the result is
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, refPlaylistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, refPlaylistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Only the id is broadcast; receivers read the expanded playlist
							// itself from the shared field.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so listeners get a separate
						// SAVED or ERROR broadcast with the SAVING status set in between.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever the shared field holds when the intent is handled, which may
				// be a playlist from an earlier load or expand.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here because a cancel intent queued behind running work would
		// reach onHandleIntent only after that work finished. The super call still queues the
		// cancel intent, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both isLoading and isSaving count EXPANDING as true. They read the last persisted status, so
	 * the answer reflects whichever step wrote last.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = unknown;
        final SharedPreferences preferences = context.getSharedPreferences(PLAYMANAGER_PREFS_FILE, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, unknown.name()));
        }
		return status;
	}

	/**
	 * The field is set first because sendError reads it. The change is written with a synchronous
	 * commit, so a getStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PLAYMANAGER_PREFS_FILE, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The clock is read before the load, so the age is measured from the start of the request.
	 * With a max age of 86,400,000 ms, a file saved 2 hours ago has an age of 7,200,000 ms and
	 * loads as FRESH. A file saved 2 days ago is STALE and returns null, and a future timestamp
	 * gives a negative age and is also STALE. A cancelled or failed store leaves the status
	 * unchanged and returns null.
	 */
	private Playlist loadPlaylist(String filename, long loadCompleteMaxAgeMilliscs) {
		Playlist playlist = null;
		store = new PlaylistStore();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					// a non-positive max age accepts a file of any age
					long fileAge = now - store.timestamp;
					if (loadCompleteMaxAgeMilliscs <= 0 || fileAge >= 0 && fileAge <= loadCompleteMaxAgeMilliscs) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// above the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The new store replaces the field, so a cancel sent through onStartCommand reaches the store
	 * that is saving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the error status before calling
	 * this. The filename and id extras are added only when they are non-null.
	 */
	private void sendError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
}
