/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome by broadcast. LOAD, EXPAND and SAVE intents are handled in onHandleIntent. CANCEL is
 * caught in onStartCommand on the main thread, so it can flag the running job before its own turn
 * in the queue. The playlist that succeeds is kept in a static field shared with other components.
 * Each status change is persisted to private SharedPreferences so callers can poll it through
 * readStatus. EXPAND works on whatever playlist an earlier LOAD or setCurrentPlaylist left in that
 * field, and can chain into a save.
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

public class Audio156598_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; onDestroy and the error broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance; only a successful load or expansion, or
     * setCurrentPlaylist, replaces it, so a failed load keeps the previous playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the store of the latest load or save; each of them replaces it, and the cancel paths
     * set its state.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and checked by LOAD and EXPAND.
     */
    private volatile boolean cancelled;

    public Audio156598_PlaylistManager() {
        super("Audio156598_PlaylistManager");
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
	 * name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager", Context.MODE_PRIVATE); 
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Only the last status is stored, so an expansion that has moved on to its auto-save reads as
	 * SAVING here, not EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    }
	
	@Override
	public void onDestroy() {
        // A running load or write is cancelled unless the status is SAVING, which lets a save in
        // progress finish; a pending or running expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isReading() || loader.isWriting())) {
        		loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
        	}
        }
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs as soon as the intent arrives, while
		// onHandleIntent would only reach it after the current job ends; the intent still goes to
		// super and is later ignored in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();    		
			if ("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();    		
            if ("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	Playlist playlist = null;
            	final String filename = intent.getStringExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME");
            	// Defaults to one day. A value of 0 or less turns off the age check.
            	long maxAge = intent.getLongExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	// A missing or empty filename fails at once with ERROR_LOADING, and the broadcast
            	// carries only the status.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            	} else {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel seen through the flag, the loader state or the expander state
					// outranks the load result and is reported as CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent myIntent = new Intent();
								myIntent.setAction("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_LOADED");
								myIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								myIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(myIntent);
							}
						} else {
							// The status extra lets receivers tell NOT_FOUND, STALE and
							// ERROR_LOADING apart; a store that failed without an exception leaves
							// it at LOADING.
							Intent myIntent = new Intent();
							myIntent.setAction("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							myIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS", status.name());
							myIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(myIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
            	}
            } else if ("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Takes a local copy of the shared field so a reassignment during the expansion
            	// does not change which playlist is expanded.
            	final Playlist playlist = currentPlaylist;
            	if (playlist != null) {
                	final String playlistId = playlist.id;
                	// Each resource id defaults to 0, which getStringArray rejects with
                	// Resources.NotFoundException.
                	final int fileNamesId = intent.getIntExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int titlesId = intent.getIntExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int descriptionId = intent.getIntExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int trackTypeId = intent.getIntExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	final String filename = intent.getStringExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME");
                	boolean autoSave = false;
                	// A null filename passes this test; if auto-save is then requested,
                	// savePlaylist rejects the name and reports ERROR_SAVING.
                	if (!"".equals(filename)) {
                		autoSave = intent.getBooleanExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	}
                	Playlist expandedPlaylist = null;
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                	} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Kept in a field so that onDestroy or a CANCEL intent can cancel it
							// while addTracks runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(fileNamesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionId);
								String[] trackTypes = resources.getStringArray(trackTypeId);
								// Copies the source metadata so the expanded playlist keeps its
								// description, cover, author and category.
								expander.description = playlist.description;
								expander.coverImage = playlist.coverImage;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expansion is reported
					// as cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent myIntent = new Intent();
							myIntent.setAction("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							myIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(myIntent);
						}
						// Saving comes after the EXPANDED broadcast, so receivers see that first
						// and then PLAYLIST_SAVED or ERROR.
						if (autoSave) {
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
            } else if ("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the shared field holds; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME"));
            } else if ("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.action.CANCEL".equals(action)) {
            	// handled by onStartCommand()
            }
		}
    }

	/**
	 * Returns a playlist only when the store read the file without cancelling or failing and its
	 * age is within maxAge. For example, with maxAge 86,400,000 ms and a timestamp 90,000,000 ms
	 * old, the age is over the limit, so the status becomes STALE and null is returned. A
	 * timestamp in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before the read so that the read's own duration is not counted
				// in the age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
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
		return result;
    }
	
	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING, with
	 * an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Stored in the shared field, so a CANCEL arriving during the write can reach it.
        	loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
            try {
            	loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	Intent myIntent = new Intent();
				myIntent.setAction("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.PLAYLIST_SAVED");
				myIntent.addCategory(Intent.CATEGORY_DEFAULT);
				myIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(myIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager", Context.MODE_PRIVATE); 
		if (sharedPrefs != null) {
	    	SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
	    	if (prefsEditor != null) {
	            prefsEditor.putString("STATUS", value.name());
	            // commit writes synchronously, so readStatus in another component sees the new
	            // value as soon as this returns.
	            prefsEditor.commit();
            }
    	}
	}
	
	private void broadcastError(String filename, String playlistId) {
    	Intent myIntent = new Intent();
		myIntent.setAction("com.dradario.teloletbuskekinian.Audio156598.PlaylistManager.broadcast.ERROR");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the filename and playlist id are added only when they are
		// not null.
		myIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		myIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		myIntent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		sendBroadcast(myIntent);
	}
	
}
