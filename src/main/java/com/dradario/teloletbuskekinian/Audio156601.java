/*
 * Tracks come either straight from the screen's resource arrays or, when those are expandable,
 * from Audio156601_PlaylistManager, which loads a saved playlist or expands it and answers by
 * broadcast. The resulting Playlist feeds a TrackListAdapter; a tap hands the playlist and row
 * index to the bound AudioService, whose broadcasts redraw the list. A long-press stores the item
 * in trackInfoItem and shows dialog 3, whose onPrepareDialog starts the fetch; the Audio156601_*
 * runnables and callbacks then fill the trackInfo fields and swap it for dialog 2.
 */
package com.dradario.teloletbuskekinian;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen: its tracks come from its arrays, or from its playlist manager when they name
 * a podcast feed. A tap plays the track in AudioService; a long-press offers the track's info.
 */
public class Audio156601 extends AndromoActivity implements TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * Shared by all instances; it checks only that the first parent class name can be loaded.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    private static final String PLAYLIST_PATH = "Audio156601/playlist_626618_417767_156601";
    /**
     * The load request reads this file and the expand request writes it, so both use the same
     * name.
     */
    private static final String PLAYLIST_FILE = "Audio156601_playlist.json";
    /** A saved playlist older than a day is expanded again. */
    private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000L;
    /**
     * Key under which onItemPlay passes the tapped row's index to AudioService.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dradario.teloletbuskekinian.extra.TRACK_INDEX";
    /**
     * Menu group id marking the track-info entry; onContextItemSelected accepts only items in this
     * group, and the item id carries the row position.
     */
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * Dialog ids for showDialog and removeDialog, package-visible so the Audio156601_* helpers can
     * close the progress dialog and open the info dialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    private RecyclerView audioList;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();

    /** The item whose info is being fetched, and the fetch. */
    private AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog can cancel it; null again
     * once clearTempAudioItem runs.
     */
    private BaseTrackInfoTask trackInfoTask;
    /**
     * The info dialog's content view, null until onCreateDialog builds that dialog;
     * updateTrackInfoUI does nothing while it is null.
     */
    private View trackInfoView;

    /** The last live stream whose status page failed; it is not asked again. */
    String lastBadHtml;
    /**
     * Texts of the info dialog, set before it is shown and copied into views by updateTrackInfoUI;
     * an empty one hides its section.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * True while the info dialog is up; both its OK button and its cancel reset it.
     */
    boolean showingTrackInfo;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService stays null until this runs, and onItemPlay ignores taps until then.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No usable saved playlist: the tracks are expanded anew, and the EXPANDED broadcast
            // later shows them.
            if (Audio156601_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if (Audio156601_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio156601_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // A null current playlist is ignored by showPlaylist.
                showPlaylist(Audio156601_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /** The service moved to another track or changed its state: the bold row is drawn anew. */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is null until the first playlist is shown, so broadcasts arriving
            // earlier are skipped.
            if (audioList.getAdapter() != null) {
                audioList.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // AndromoActivity uses only the first name in this array as the Up target.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio156601_activity_title);
        audioList = (RecyclerView) findViewById(R.id.recycler);
        audioList.setLayoutManager(new LinearLayoutManager(this));
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // BIND_AUTO_CREATE creates the service if needed; onDestroy undoes the binding.
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audio156601_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio156601_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio156601_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both receivers are registered before the load is started, so the manager's answer can
        // reach this screen.
        registerReceiver(playlistManagerReceiver, filter);
        IntentFilter audioFilter = new IntentFilter("com.dradario.teloletbuskekinian.broadcast.STATE_CHANGED");
        audioFilter.addAction("com.dradario.teloletbuskekinian.broadcast.TRACK_CHANGED");
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(audioServiceReceiver, audioFilter);

        // A playlist naming a podcast feed is loaded from its saved file, or expanded anew.
        if (Playlist.isExpandable(this, R.array.Audio156601_track_types, R.array.Audio156601_track_files)) {
            Intent load = new Intent(Audio156601_PlaylistManager.ACTION_LOAD, null, this, Audio156601_PlaylistManager.class);
            load.putExtra(Audio156601_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
            // The answer to this request is handled by playlistManagerReceiver, not here.
            load.putExtra(Audio156601_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);
            startService(load);
        }
        else {
            // Otherwise the playlist is built straight from the arrays, with no round trip through
            // the manager.
            showPlaylist(newPlaylistBuilder().build());
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the two registrations and the binding made in onCreate.
        unregisterReceiver(playlistManagerReceiver);
        unregisterReceiver(audioServiceReceiver);
        unbindService(audioConnection);
        super.onDestroy();
    }

    private Playlist.PlaylistExpander newPlaylistBuilder() {
        // Each call builds a fresh playlist from the arrays of files, titles, descriptions and
        // types.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistPath = PLAYLIST_PATH;
        builder.activityClassName = getClass().getName();
        return builder.addTracks(this, R.array.Audio156601_track_files, R.array.Audio156601_track_titles, R.array.Audio156601_track_descriptions, R.array.Audio156601_track_types);
    }

    /** The manager expands the screen's tracks and saves the result. */
    private void expandPlaylist() {
        // The unexpanded playlist becomes the manager's current one before the expand request is
        // sent.
        Audio156601_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent expand = new Intent(Audio156601_PlaylistManager.ACTION_EXPAND, null, this, Audio156601_PlaylistManager.class);
        // The manager gets resource ids, not tracks, and reads the same four arrays itself.
        expand.putExtra(Audio156601_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio156601_track_files);
        expand.putExtra(Audio156601_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio156601_track_titles);
        expand.putExtra(Audio156601_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio156601_track_descriptions);
        expand.putExtra(Audio156601_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio156601_track_types);
        expand.putExtra(Audio156601_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saving to PLAYLIST_FILE lets the next ACTION_LOAD from onCreate find the expanded
        // playlist.
        expand.putExtra(Audio156601_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showPlaylist(Playlist newPlaylist) {
        // A null playlist leaves the current list and adapter as they are.
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        // A new adapter per playlist, with this screen as both click and context-menu listener.
        audioList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio156601));
    }

    @Override
    public void onItemPlay(int index) {
        // Taps before the service is bound or a playlist is shown are dropped.
        if (audioService == null || playlist == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setContinuePlaying(false);
        // The index is marked current before the redraw so the tapped row shows as current at
        // once; tapping row 3 sets index 3 and sends 3 in EXTRA_TRACK_INDEX.
        playlist.setCurrentIndex(index);
        audioList.getAdapter().notifyDataSetChanged();
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class).putExtra(EXTRA_TRACK_INDEX, index));
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The item id is the row position, which onContextItemSelected reads back through
        // getItemId.
        menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only a track-info entry whose position still names an item of the current playlist is
        // handled.
        if (item.getGroupId() == TRACK_INFO_GROUP && playlist != null && playlist.getItem(item.getItemId()) != null) {
            trackInfoItem = playlist.getItem(item.getItemId());
            // The fetch is not started here: showing dialog 3 runs onPrepareDialog, which starts
            // it for trackInfoItem.
            showDialog(GETTING_TRACK_INFO_DIALOG);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            // Stored so updateTrackInfoUI has views to fill; until this runs the fields reach no
            // view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == GETTING_TRACK_INFO_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch, forgets the item and removes the dialog so the
                    // next long-press builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    clearTempAudioItem();
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Runs on every showDialog, so the views always get the fields as they stand at that
            // moment.
            updateTrackInfoUI();
        }
        else if (id == GETTING_TRACK_INFO_DIALOG && trackInfoItem != null) {
            // With trackInfoItem null, as after clearTempAudioItem, no fetch starts.
            fetchTrackInfo(trackInfoItem);
        }
    }

    /**
     * A live stream's status page, unless it failed before, when only the item's own info is
     * shown; the tags of an asset or a remote file.
     */
    private void fetchTrackInfo(final AudioItem item) {
        if (item.type.isLiveStream()) {
            // A null uri never matches lastBadHtml, so it always goes to HtmlInfoTask.
            if (item.uri != null && item.uri.equals(lastBadHtml)) {
                // Posted so it runs after the current showDialog call finishes, not inside
                // onPrepareDialog of the dialog it removes.
                handler.post(new Audio156601_ShowTrackInfoRunnable(this, item));
            }
            else {
                trackInfoTask = new HtmlInfoTask(new Audio156601_TrackResultListener(this, item));
                // The listener records a failing page in lastBadHtml and passes any result to
                // showTrackInfo.
                trackInfoTask.execute(new String[] {item.uri});
            }
            return;
        }
        BaseTrackInfoTask.TrackInfoListener listener = new BaseTrackInfoTask.TrackInfoListener() {
            @Override
            public void onRequestCompletion(StreamMetadata tags) {
                // The tags are wrapped in TrackInfo and handed to the ready callback, which fills
                // the fields and shows dialog 2.
                TrackInfo info = new TrackInfo(tags);
                new Audio156601_TrackInfoReadyCallback(Audio156601.this, item).onInfoLoaded(info);
            }

            @Override
            public void onRequestError(String uri) {
                handler.post(new Audio156601_TrackInfoErrorRunnable(Audio156601.this));
            }
        };
        if (item.isAsset()) {
            try {
                // Asset paths are relative to the playlist's asset folder: folder "audio" with uri
                // "a.mp3" opens "audio/a.mp3"; AssetTrackInfoTask closes the descriptor.
                AssetFileDescriptor file = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                trackInfoTask = new AssetTrackInfoTask(listener);
                trackInfoTask.execute(new AssetFileDescriptor[] {file});
            }
            catch (IOException e) {
                // An asset that cannot be opened ends the fetch with the failure toast, and no
                // task is started.
                handler.post(new Audio156601_TrackInfoErrorRunnable(this));
            }
        }
        else {
            // Any other item is read as a remote file at its uri.
            trackInfoTask = new RemoteTrackInfoTask(listener);
            trackInfoTask.execute(new String[] {item.uri});
        }
    }

    /** The stream's status, or the failure message when its page could not be read. */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Null metadata means the page could not be read, so the failure toast replaces the info.
        if (metadata == null) {
            handler.post(new Audio156601_TrackInfoErrorRunnable(this));
            return;
        }
        removeDialog(GETTING_TRACK_INFO_DIALOG);
        clearTrackInfo();
        trackInfoTitle = item.title;
        // Four lines: online when streamStatus is nonzero, else offline; current and unique
        // listeners; bitrate; the song title. Status 1, 5 current, 3 unique and bitrate 128 give
        // the online line, a listeners line with 5 and 3, a bitrate line with 128, then the title.
        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + "\n"
                + getString(R.string.metadata_bitrate, metadata.bitrate) + "\n"
                + metadata.getSongTitle();
        trackInfoDescription = item.description;
        // Fills the views if dialog 2 already exists; onPrepareDialog fills them again when it is
        // shown.
        updateTrackInfoUI();
        showingTrackInfo = true;
        // Safe to clear only now, after the item's fields were copied from the parameter.
        clearTempAudioItem();
        showDialog(TRACK_INFO_DIALOG);
    }

    /** Forgets the info of the track shown before. */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /** Puts the info fields into the info dialog's views; a section without text is hidden. */
    void updateTrackInfoUI() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the heading, line and text views; the text is still set.
        int visibility = (text == null || text.length() == 0) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView label = (TextView) trackInfoView.findViewById(textId);
        label.setVisibility(visibility);
        label.setText(text);
    }

    /** The fetch is over: its item and task are let go. */
    void clearTempAudioItem() {
        // With trackInfoItem null, a later onPrepareDialog of dialog 3 starts no fetch.
        trackInfoItem = null;
        trackInfoTask = null;
    }
}
