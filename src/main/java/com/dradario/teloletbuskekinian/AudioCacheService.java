/*
 * Runs as an Android service that holds an in-memory audio cache map, hands item queries and
 * updates to it, and drives separate downloader, saver and loader services through start intents
 * whose results come back as broadcasts. A download request either reports a file already on disk
 * at once or starts FileDownloader, whose broadcasts update item state and are re-sent under this
 * service's own actions. Switching cache files is sequenced: the loaded file is saved first, the
 * requested one waits in pendingFile, and the saver receiver loads it once the save ends.
 * savingFile and loadingFile match replies to requests, and after onDestroy the cache is null so
 * delegating methods return empty defaults.
 */
package com.dradario.teloletbuskekinian;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dradario.teloletbuskekinian.CacheItem.CacheItemState;
import com.dradario.teloletbuskekinian.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Exposes the AudioCache interface both by binding and by start commands, so callers can query
 * item state directly or send action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Name of the cache file whose contents are currently in the map; set only when a load reply
     * matches loadingFile, and saved before another file is loaded or when the service is
     * destroyed.
     */
    private String loadedFile = "";
    /**
     * Cache file to load once the in-flight save of loadedFile finishes; an empty string means
     * nothing is waiting.
     */
    private String pendingFile = "";
    /**
     * Backing map for all item queries and updates; replaced wholesale when a loaded cache arrives
     * and set to null in onDestroy, which is why every delegating method checks it.
     */
    private AudioCache cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * External listener that receives each status change after it has been broadcast; may be null.
     */
    private StatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The saving and loading flags are set and cleared alongside savingFile and loadingFile, but
     * decisions in this class are made by comparing file names.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the file sent to AudioCacheSaver, used to ignore duplicate save requests and replies
     * for other files; reset to an empty string when a reply arrives.
     */
    private String savingFile;
    /**
     * Same role as savingFile but for the loader; a LOADED reply for any other file name is
     * ignored.
     */
    private String loadingFile;
    private final Handler handler = new Handler();

    /**
     * From API 33 (TIRAMISU) the receiver is registered as not exported, so broadcasts from other
     * apps cannot reach it; older versions use the two-argument form without that flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Ignores null or empty names and a repeat request for the file already being saved. The cache
     * is cast to AudioCacheMap to put it into the intent, so it must be that type here. savingFile
     * is set before the saver starts, so its reply can be matched.
     */
    private void saveCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(savingFile))) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            i.putExtra(
                    "com.dradario.teloletbuskekinian.extra.AUDIO_CACHE",
                    (AudioCacheMap)cache);
            i.putExtra(
                    "com.dradario.teloletbuskekinian.extra.FILENAME",
                    fileName);
            saving = true;
            savingFile = fileName;
            startService(i);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() instead of throwing when the cache has already been dropped by
        // onDestroy.
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setItemProgress(uri, progress);
        }
    }

    @Override
    public final void setItemState(String uri, int progress, CacheItemState status) {
        if (cache != null) {
            cache.setItemState(uri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItemState status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemPath(String uri, String toPath) {
        if (cache != null) {
            cache.setItemPath(uri, toPath);
        }
    }

    @Override
    public final void setItemDownloaded(String uri, boolean isDownloaded) {
        if (cache != null) {
            cache.setItemDownloaded(uri, isDownloaded);
        }
    }

    /**
     * Returns true when the file is already on disk or a download was started, and false for a
     * null cache, an empty uri or a download refused by NetworkPolicy. With overwrite false and a
     * cached item whose file still exists, the item becomes READY and ALREADY_IN_CACHE is
     * broadcast with the path and autoPlay flag, so no download starts. If the item is cached but
     * its file is gone, control falls through and downloads again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getItemPath(uri);
                if (new File(path).exists()) {
                    cache.setItemStatus(uri, CacheItemState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "com.dradario.teloletbuskekinian.extra.FROM_URI",
                            uri);
                    intent.putExtra(
                            "com.dradario.teloletbuskekinian.extra.TO_PATH",
                            path);
                    intent.putExtra(
                            "com.dradario.teloletbuskekinian.extra.AUTOPLAY",
                            autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // The download path is taken only when NetworkPolicy allows it; otherwise the item's
            // state is left unchanged and false is returned.
            if (NetworkPolicy.isAllowed()) {
                cache.setItemStatus(uri, CacheItemState.QUEUED);
                // The cache directory is created before a file path inside it is built and handed
                // to the downloader.
                new File(cache.getCachePath()).mkdirs();

                String path = cache.createFilePath(uri);
                cache.setItemPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(
                        "com.dradario.teloletbuskekinian.extra.FROM_URI",
                        uri);
                intent.putExtra(
                        "com.dradario.teloletbuskekinian.extra.TO_PATH",
                        cache.getItemPath(uri));
                intent.putExtra(
                        "com.dradario.teloletbuskekinian.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra(
                        "com.dradario.teloletbuskekinian.extra.AUTOPLAY",
                        autoPlay);
                intent.putExtra(
                        "com.dradario.teloletbuskekinian.extra.OVERWRITE",
                        false);

                // A text/html reply is listed as unacceptable, so the downloader can reject
                // something like an HTML error page served in place of audio.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.dradario.teloletbuskekinian.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);

                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no ERROR_MESSAGE; used when the failing
     * uri or message is unknown.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.dradario.teloletbuskekinian.extra.FILE",
                "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers must turn it back with
     * CacheItemState.valueOf or compare it by name.
     */
    final void broadcastStatus(String uri, CacheItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.dradario.teloletbuskekinian.extra.STATUS",
                status.name());
        intent.putExtra("com.dradario.teloletbuskekinian.extra.FILE",
                uri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean containsItem(String uri) {
        return (cache != null) ? cache.containsItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return (cache != null) ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItemState getStatus(String uri) {
        return (cache != null) ? cache.getStatus(uri) : CacheItemState.NONE;
    }

    @Override
    public final String getItemPath(String uri) {
        return (cache != null) ? cache.getItemPath(uri) : "";
    }

    @Override
    public final String getPartialPath(String uri) {
        return (cache != null) ? cache.getPartialPath(uri) : "";
    }

    @Override
    public final String createFilePath(String uri) {
        return (cache != null) ? cache.createFilePath(uri) : "";
    }

    /**
     * Ignores null or empty names and a repeat of the file already being loaded. loadingFile is
     * set before the loader starts so its reply can be matched. A pending request for this same
     * file is then cleared, since it is now being served.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(loadingFile))) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(
                    "com.dradario.teloletbuskekinian.extra.FILENAME",
                    fileName);
            loading = true;
            loadingFile = fileName;
            startService(i);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * There are three cases. With nothing loaded, the file is loaded at once. With a different
     * file loaded, for example loadedFile "a.dat" and a request for "b.dat", pendingFile becomes
     * "b.dat" and "a.dat" is saved, and the saver receiver then loads "b.dat". Asking for the file
     * already loaded only clears any pending request.
     */
    public final void requestCache(String fileName) {
        if (fileName.length() > 0) {
            if ((loadedFile == null) || (loadedFile.length() == 0)) {
                loadCache(fileName);
            } else if (!(fileName.equals(loadedFile))) {
                // pendingFile is set even if saveCache skips the call because the same file is
                // already being saved; that save's reply still triggers the pending load.
                pendingFile = fileName;
                saveCache(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Only an item in DOWNLOADING state gets a CANCEL intent sent to FileDownloader; QUEUED and
     * all other states leave the request untouched.
     */
    public final void cancelDownload(String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            CacheItemState status = cache.getStatus(uri);
            if (status != CacheItemState.QUEUED) {
                if (status == CacheItemState.DOWNLOADING) {
                    Intent intent = new Intent(
                            "com.dradario.teloletbuskekinian.FileDownloader.action.CANCEL", null,
                            getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra(
                            "com.dradario.teloletbuskekinian.extra.FROM_URI",
                            uri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the uri is cached and the guards pass, even if the path is empty or
     * the file is already gone; false means nothing was tried. Deleting an existing file runs in
     * DeleteFileTask, and its callback reports through a DELETED or ERROR broadcast. A missing
     * file is marked not downloaded right away, with no broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0) && NetworkPolicy.isAllowed() && cache.isCached(uri)) {
            final String path = cache.getItemPath(uri);
            if ((path != null) && (path.length() > 0)) {
                if ((new File(path)).exists()) {
                    new DeleteFileTask(new DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                // After a successful delete the item stays in the cache as READY,
                                // with downloaded set to false, rather than being removed.
                                cache.setItemDownloaded(uri, false);
                                cache.setItemStatus(uri, CacheItemState.READY);

                                Intent intent = new Intent();
                                intent.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(
                                        "com.dradario.teloletbuskekinian.extra.FROM_URI",
                                        uri);
                                intent.putExtra(
                                        "com.dradario.teloletbuskekinian.extra.TO_PATH",
                                        path);
                                sendBroadcast(intent);
                            } else {
                                // The error message is built from a string resource with the path
                                // inserted, and is sent with the uri as FILE so receivers can tell
                                // which item failed.
                                String msg = getString(R.string.unable_to_delete_file, path);

                                Intent intent = new Intent();
                                intent.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(
                                        "com.dradario.teloletbuskekinian.extra.ERROR_MESSAGE",
                                        msg);
                                intent.putExtra(
                                        "com.dradario.teloletbuskekinian.extra.FILE",
                                        uri);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setItemDownloaded(uri, false);
                    cache.setItemStatus(uri, CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reports a cancelled load or save under this service's own action, carrying the cache file
     * name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.dradario.teloletbuskekinian.extra.FILENAME",
                fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder that wraps this instance, so bound clients reach the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // NetworkPolicy reads the network state through the app's context, handed to it here.
        NetworkPolicy.init(this);

        // A fresh map replaces a null cache or the shared AudioCacheMap.EMPTY instance, so updates
        // go to a map this service owns.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }

        // Each status change from the map is broadcast first and then passed to the external
        // listener, if one is set.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItemState status) {
                broadcastStatus(uri, status);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // Each receiver is created and registered only if its field is still null, so each
        // receiver is registered at most once per instance; onDestroy unregisters them and sets
        // the fields back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.teloletbuskekinian.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dradario.teloletbuskekinian.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dradario.teloletbuskekinian.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dradario.teloletbuskekinian.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.teloletbuskekinian.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dradario.teloletbuskekinian.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dradario.teloletbuskekinian.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save and load tracking start cleared, so the first request for any file is not
                // taken as a duplicate.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.teloletbuskekinian.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dradario.teloletbuskekinian.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dradario.teloletbuskekinian.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the SAVED reply for that save is not
     * handled here. savingFile is reset first, so the save of loadedFile is not skipped as a
     * duplicate. The cache is still set when saveCache runs, and only then is its listener removed
     * and the field cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without null checks, so every start intent must carry
        // an action.
        String action = intent.getAction();
        if (action.equals("com.dradario.teloletbuskekinian.AudioCache.action.START")) {
            // nothing to do for this action
        } else if (action.equals("com.dradario.teloletbuskekinian.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra, both SAVE_CACHE and LOAD_CACHE fall back to the same
            // default cache file name.
            String fileName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.dradario.teloletbuskekinian_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.dradario.teloletbuskekinian.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.dradario.teloletbuskekinian_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.dradario.teloletbuskekinian.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.dradario.teloletbuskekinian.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dradario.teloletbuskekinian.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", false);
            // The returned flag is dropped; a refused download leaves the item's state unchanged
            // and sends no broadcast from here.
            download(uri, overwrite, autoPlay);
        } else if (action.equals("com.dradario.teloletbuskekinian.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY means the system won't restart the service with a null intent after
        // killing it, which matters because onStartCommand reads the action without a null check.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into cache state changes and AudioCache broadcasts. Uris not
     * already in the cache are ignored, so only downloads started through download() are tracked.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This branch is a separate if rather than part of the else-if chain below; the
            // actions differ, so at most one branch runs.
            if ("com.dradario.teloletbuskekinian.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && cache.containsItem(uri)) {
                    String toPath = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.TO_PATH");
                    cache.setItemStatus(uri, CacheItemState.DOWNLOADING);

                    Intent i = new Intent();
                    i.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(
                            "com.dradario.teloletbuskekinian.extra.FROM_URI",
                            uri);
                    i.putExtra(
                            "com.dradario.teloletbuskekinian.extra.TO_PATH",
                            toPath);
                    sendBroadcast(i);
                }
            }
            if ("com.dradario.teloletbuskekinian.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && cache.containsItem(uri)) {
                    String toPath = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.TO_PATH");
                    // The downloaded flag is set before the DOWNLOADED status, so a listener
                    // reacting to the status change can read the flag as true.
                    cache.setItemDownloaded(uri, true);
                    cache.setItemStatus(uri, CacheItemState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", false);

                    Intent i = new Intent();
                    i.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(
                            "com.dradario.teloletbuskekinian.extra.FROM_URI",
                            uri);
                    i.putExtra(
                            "com.dradario.teloletbuskekinian.extra.TO_PATH",
                            toPath);
                    i.putExtra(
                            "com.dradario.teloletbuskekinian.extra.AUTOPLAY",
                            autoPlay);
                    sendBroadcast(i);
                }
            } else if ("com.dradario.teloletbuskekinian.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && cache.containsItem(uri)) {
                    // A cancelled download is only marked CANCELLED; no extra AudioCache broadcast
                    // is sent beyond the status change.
                    cache.setItemStatus(uri, CacheItemState.CANCELLED);
                }
            } else if ("com.dradario.teloletbuskekinian.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && cache.containsItem(uri)) {
                    cache.setItemStatus(uri, CacheItemState.ERROR);
                    String msg = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded with the uri; otherwise the
                    // generic broadcastError is sent, which carries no uri.
                    if ((msg != null) && (msg.length() > 0)) {
                        Intent i = new Intent();
                        i.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(
                                "com.dradario.teloletbuskekinian.extra.ERROR_MESSAGE",
                                msg);
                        i.putExtra(
                                "com.dradario.teloletbuskekinian.extra.FILE",
                                uri);
                        sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies only for the file named in loadingFile, so late replies for an
     * earlier request are dropped. Each matching outcome clears loading and loadingFile, which
     * allows a later load of the same file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradario.teloletbuskekinian.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFile))) {
                    // On success the loaded map replaces the current cache outright, and
                    // loadedFile now names it, so the next requestCache for another file saves
                    // this one first.
                    loadedFile = fileName;
                    cache = intent.getParcelableExtra("com.dradario.teloletbuskekinian.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // The new map gets the same forwarding listener that onCreate attached, so
                    // status changes on it are still broadcast and passed on to the external
                    // listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItemState status) {
                            broadcastStatus(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    Intent i = new Intent();
                    i.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(
                            "com.dradario.teloletbuskekinian.extra.FILENAME",
                            fileName
                    );
                    sendBroadcast(i);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.dradario.teloletbuskekinian.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFile))) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.dradario.teloletbuskekinian.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFile))) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver replies for savingFile only. Whether the save succeeds, is cancelled or fails,
     * saving is cleared and any pendingFile is loaded, so a failed save still lets the requested
     * file load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradario.teloletbuskekinian.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    Intent i = new Intent();
                    i.setAction("com.dradario.teloletbuskekinian.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(
                            "com.dradario.teloletbuskekinian.extra.FILENAME",
                            fileName
                    );
                    sendBroadcast(i);
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        // loadCache already clears pendingFile when it accepts the name; the clear
                        // after it also covers the case where loadCache skips the call because
                        // that file is already loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dradario.teloletbuskekinian.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dradario.teloletbuskekinian.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
}
