package com.dradario.teloletbuskekinian;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports each step as a
 * broadcast: DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR. The file is written
 * to TO_PATH + ".part" (AudioCache.getPartialPath) and takes its name only once it is complete.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dradario.teloletbuskekinian.FileDownloader.action.CANCEL";

    /** The uri whose download is to stop, set by a CANCEL request. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is taken here, on the main thread, so that it reaches the download running now
     * rather than waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download this cancel was meant for has ended by the time it is dequeued.
            if ((uri != null) && uri.equals(cancelledUri)) {
                cancelledUri = null;
            }
            return;
        }
        String toPath = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.TO_PATH");
        String accept = intent.getStringExtra("com.dradario.teloletbuskekinian.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dradario.teloletbuskekinian.extra.UNACCEPTABLE_MIME_TYPES");
        File partial = new File(toPath + ".part");

        Intent downloading = broadcast("com.dradario.teloletbuskekinian.FileDownloader.broadcast.DOWNLOADING", uri);
        downloading.putExtra("com.dradario.teloletbuskekinian.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(uri, getString(R.string.download_failed, uri, "HTTP " + code));
                return;
            }
            // The type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String type = connection.getContentType();
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if ((unacceptable != null) && unacceptable.contains(type)) {
                sendError(uri, getString(R.string.download_refused, uri, type));
                return;
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!(cancelled = uri.equals(cancelledUri)) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                cancelledUri = null;
                partial.delete();
                sendBroadcast(broadcast("com.dradario.teloletbuskekinian.FileDownloader.broadcast.CANCELLED", uri));
            } else if (partial.renameTo(new File(toPath))) {
                Intent done = broadcast("com.dradario.teloletbuskekinian.FileDownloader.broadcast.DOWNLOADED", uri);
                done.putExtra("com.dradario.teloletbuskekinian.extra.TO_PATH", toPath);
                done.putExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.dradario.teloletbuskekinian.extra.AUTOPLAY", false));
                sendBroadcast(done);
            } else {
                partial.delete();
                sendError(uri, getString(R.string.download_failed, uri, "cannot write " + toPath));
            }
        } catch (IOException e) {
            partial.delete();
            sendError(uri, getString(R.string.download_failed, uri, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String action, String uri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradario.teloletbuskekinian.extra.FROM_URI", uri);
        return intent;
    }

    private void sendError(String uri, String message) {
        Intent intent = broadcast("com.dradario.teloletbuskekinian.FileDownloader.broadcast.ERROR", uri);
        intent.putExtra("com.dradario.teloletbuskekinian.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
