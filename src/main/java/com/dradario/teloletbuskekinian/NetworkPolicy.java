package com.dradario.teloletbuskekinian;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether audio files may be downloaded and kept. The network state is read through the
 * application context that AudioCacheService hands over when it is created; the screens ask only
 * while they are bound to that service.
 */
final class NetworkPolicy {
    private static Context context;

    private NetworkPolicy() {
    }

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** True while the device has a connected network. False before init, when it cannot tell. */
    static boolean isAllowed() {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }

    /**
     * True while the external storage that holds the cache folder is mounted. Without it the
     * cached files cannot be played, so the screens clear their downloaded flags.
     */
    static boolean isCachingAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Tracks queued for download are fetched whenever downloading is allowed. */
    static boolean isQueueingAllowed() {
        return isAllowed();
    }
}
