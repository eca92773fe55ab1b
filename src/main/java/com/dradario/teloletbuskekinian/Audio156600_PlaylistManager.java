/*
 * Runs playlist LOAD, EXPAND and SAVE requests one intent at a time on the IntentService worker
 * thread, keeping a single shared playlist in a static field that LOAD and EXPAND replace and that
 * EXPAND and SAVE read. Each step writes its status both to a field and to private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can be answered from any
 * context without holding the service. Outcomes go out as broadcasts carrying the filename,
 * playlist id or status name. A CANCEL intent is acted on in onStartCommand on the main thread,
 * flagging the service and the current store or expander so the worker-thread code sees it.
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

public class Audio156600_PlaylistManager extends IntentService
{
    /**
     * Static, so it stays set after the service stops; written on the worker thread after a
     * successful load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
     * resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can cancel an expansion
     * in progress from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore store;
    /**
     * Mirrors the last value passed to updateStatus; onDestroy and broadcastError read it, while
     * other components read the persisted copy instead.
     */
    private volatile PlaylistStatus status;

    public Audio156600_PlaylistManager()
    {
        super("Audio156600_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only when the read was neither cancelled nor failed and its age
	 * is acceptable; otherwise it returns null with the reason in the status (STALE, NOT_FOUND,
	 * ERROR_LOADING). A cancelled or failed read changes no status, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		
		store = new Playlist.PlaylistStore();
		
		if (store != null)
		{
			try
			{
				//Load ...
				long currentMillisecs = System.currentTimeMillis();

				store.load(this, filename);
					// Kept a reference in a field so that we can detect if it's 
					// safe to interrupt the thread, using this service's lifetime
					// cycle methods.

				if (!store.isCancelled() && !store.hasFailed())
				{
					// Age is measured from the time sampled before load() ran, so the reading time
					// doesn't count. Example: maxAge 86400000 (one day) and a file stamped
					// 90000000 ms earlier is STALE; a negative age, from a timestamp later than
					// now, is STALE too. A maxAge of 0 or less skips the check and accepts any
					// age.
					long fileAgeMillisecs = (currentMillisecs - store.timestamp);
					if (maxAgeMillisecs > 0  &&  (fileAgeMillisecs < 0  ||  
							fileAgeMillisecs > maxAgeMillisecs))
					{
						this.updateStatus(PlaylistStatus.STALE);
					}
					else //Loaded
					{
						loadedPlaylist = store.getPlaylist(this);
						
						this.updateStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				this.updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the status persisted by updateStatus, so callers see the service's latest step even
	 * when it isn't running; returns UNKNOWN if nothing was stored yet. Enum valueOf throws
	 * IllegalArgumentException for a stored string that names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.dradario.teloletbuskekinian.Audio156600.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusString = prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name());
				statusFromPrefs = PlaylistStatus.valueOf(statusString);
			}
		}
		return statusFromPrefs;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio156600_PlaylistManager.currentPlaylist = playlist;
	}

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise a new store wraps the playlist and is kept in the field; success sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename, and an IOException gives ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null  || filename == null  ||  "".equals(filename))
        {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(filename, null);
        }
        else
        {
            this.updateStatus(PlaylistStatus.SAVING);

            //Save ...

            this.store = new Playlist.PlaylistStore(playlist);

            if (this.store != null)
            {
                try
                {
                    this.store.save(this, filename);

                    this.updateStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", filename);

                    this.sendBroadcast(intent);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();

                    this.updateStatus(PlaylistStatus.ERROR_SAVING);

                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so the new status is stored before any
     * broadcast that follows and receivers that call readStatus see it.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(
                "com.dradario.teloletbuskekinian.Audio156600.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());

                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which step failed or was cancelled; filename and playlist
     * id are attached only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null)
        {
            intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

	/**
	 * These checks read only the persisted status, so they reflect the latest step written, not
	 * whether the service is still running.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING  ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING  ||
			status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
	
	/**
	 * A reading or writing store is cancelled only when the current step isn't SAVING, so a save
	 * in progress is left to finish; a running or pending expander is cancelled whatever the step.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.store != null  &&  
					(this.store.isReading()  ||  this.store.isWriting()))
			{
				this.store.state = Playlist.PlaylistStore.FileState.CANCELLED;
			}
		}
		if (this.expander != null  &&  
				(this.expander.isRunning()  ||  this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Runs on the worker thread, one queued intent at a time; an intent with no action or an
     * unlisted one does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
			final String action = intent.getAction();

			if ("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.action.LOAD".equals(action))
			{
				this.updateStatus(PlaylistStatus.LOADING);

				String mainPlaylistFileName = 
						intent.getStringExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME");
				// Max age defaults to one day when the extra is absent; passing 0 or less turns
				// the staleness check off.
				long maxAge = intent.getLongExtra(
						"com.dradario.teloletbuskekinian.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);

				if (mainPlaylistFileName == null  ||  "".equals(mainPlaylistFileName))
				{
					this.updateStatus(PlaylistStatus.ERROR_LOADING);

					this.broadcastError(mainPlaylistFileName, null);
				}
				else
				{
					Playlist loadedPlaylist = this.loadPlaylist(mainPlaylistFileName, 
							maxAge);

					// Cancellation is checked before the result, so a playlist read just before a
					// CANCEL is still discarded and reported as CANCELLED_LOADING.
					if (this.cancelled  ||  (this.store != null && this.store.isCancelled())
						||  (this.expander != null  &&  this.expander.isCancelled()))
					{
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);

						this.broadcastError(mainPlaylistFileName, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							//Now tell any broadcast receivers that we've finished
							//loading this playlist.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers can fetch it through
							// getCurrentPlaylist; the status stays FRESH as set in loadPlaylist.
							Audio156600_PlaylistManager.currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(
									"com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME", 
									mainPlaylistFileName);

							this.sendBroadcast(loadedIntent);
						}
					}
					else //Didn't load
					{
						// Sent when loading ended without a playlist; the status extra gives the
						// reason, such as STALE or NOT_FOUND, or LOADING when the store reported a
						// failure.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						notLoadedIntent.putExtra(
								"com.dradario.teloletbuskekinian.PlaylistManager.extra.STATUS", 
								this.status.name());
						notLoadedIntent.putExtra(
								"com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME",
								mainPlaylistFileName);

						this.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if ("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.action.EXPAND".equals(action))
			{
				// The expansion starts from the playlist already in memory, so a LOAD or
				// setCurrentPlaylist must come first; with none, it ends in ERROR_EXPANDING.
				this.updateStatus(PlaylistStatus.EXPANDING);

				//We are trying out a shortcut where we take the current, loaded
				//playlist as the source for an expansion that is then stored 
				//into the 'current playlist' property all over again.

				Playlist sourcePlaylist = Audio156600_PlaylistManager.currentPlaylist;

				//If we don't get a loaded playlist, it's an error.
				if (sourcePlaylist == null)
				{
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);

					this.broadcastError(null, null);
					return;
				}

				Playlist loadedPlaylist = null;
				String[] trackTypes = null;
				String[] tracksDescrips = null;
				String[] tracksTitles = null;
				String[] tracksUrls = null;
				String pListFileName = "";
				boolean savePlaylist = false;

				String currentListName = sourcePlaylist.id;

				// Each id must name a string-array resource; an absent extra gives 0, which
				// getStringArray rejects with Resources.NotFoundException.
				int tracksUrlsResId = intent.getIntExtra(
						"com.dradario.teloletbuskekinian.PlaylistManager.extra.FILES_RES_ID", 0);
				int tracksTitlesResId = intent.getIntExtra(
						"com.dradario.teloletbuskekinian.PlaylistManager.extra.TITLES_RES_ID", 0);
				int tracksDescripsResId = 
						intent.getIntExtra(
								"com.dradario.teloletbuskekinian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.dradario.teloletbuskekinian.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				pListFileName = 
						intent.getStringExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME");

				if (this.cancelled)
				{
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

					//'loadedPlaylist' is null. This is an error condition.
					this.broadcastError(null, sourcePlaylist.id);
					return;
				}
				else
				{
					// An empty name turns saving off; an absent extra leaves null here, which
					// takes the other branch, and savePlaylist then reports ERROR_SAVING for it.
					if ("".equals(pListFileName))
					{
						savePlaylist = false;
					}
					else
					{
						savePlaylist = intent.getBooleanExtra(
								"com.dradario.teloletbuskekinian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Resources res = this.getResources();

					if (res != null)
					{
						this.expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, 
									sourcePlaylist.title);

						if (expander != null)
						{
							tracksUrls = res.getStringArray(tracksUrlsResId);
							tracksTitles = res.getStringArray(tracksTitlesResId);
							tracksDescrips = res.getStringArray(tracksDescripsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							// The expanded playlist keeps the source's id, title, description,
							// author, category and cover image; only its tracks come from the four
							// resource arrays.
							expander.description = 
									sourcePlaylist.description;
							expander.author = 
									sourcePlaylist.author;
							expander.category = 
									sourcePlaylist.category;
							expander.coverImage = 
									sourcePlaylist.coverImage;

							//Expand ...

							loadedPlaylist = expander.addTracks(tracksUrls, tracksTitles, 
									tracksDescrips, trackTypes).build();
						}
					}
				}
				// Checked before the result so a cancel during addTracks or build wins over any
				// partial playlist.
				if (this.expander != null  &&  this.expander.isCancelled())
				{
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

					//'loadedPlaylist' is likely null. We can't be sure, because
					//the interrupt can be caught at any point during the 
					//expanding.
					this.broadcastError(null, currentListName);
				}
				else if (loadedPlaylist != null)
				{
					this.updateStatus(PlaylistStatus.EXPANDED);

					if (loadedPlaylist != null)
					{
						//Now tell any broadcast receivers that we've finished
						//expanding a playlist.
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the source playlist in the static field, so a later SAVE writes
						// this expanded version.
						Audio156600_PlaylistManager.currentPlaylist = loadedPlaylist;
						expandedIntent.putExtra(
								"com.dradario.teloletbuskekinian.PlaylistManager.extra.PLAYLIST_ID", 
								loadedPlaylist.id);

						this.sendBroadcast(expandedIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (savePlaylist)
					{
						this.savePlaylist(loadedPlaylist, pListFileName);
					}
				}
				else //Didn't expand
				{
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);

					//'loadedPlaylist' is null. This is an error condition.
					this.broadcastError(null, currentListName);
				}
			}
			else if ("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever playlist is in memory; if none was loaded or expanded,
				// savePlaylist gets null and reports ERROR_SAVING.
				this.updateStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = 
						Audio156600_PlaylistManager.currentPlaylist;
				String filename = 
						intent.getStringExtra("com.dradario.teloletbuskekinian.PlaylistManager.extra.FILENAME");

				this.savePlaylist(playlistToSave, filename);
			}
    		else if ("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.action.CANCEL".equals(action))
	    	{
	    		//Cancellation is handled in onStartCommand.
	    	}
    	}
    }

	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread as soon as the intent
	 * arrives, while onHandleIntent would only reach it after the current work ends. It flags the
	 * service, marks the store and expander cancelled, then calls stopSelf, which leads to
	 * onDestroy; the intent is still passed on to the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.dradario.teloletbuskekinian.Audio156600.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if (this.store != null)
				{
					this.store.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
