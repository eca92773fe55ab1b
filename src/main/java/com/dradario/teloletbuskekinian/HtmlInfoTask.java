package com.dradario.teloletbuskekinian;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, the /7.html a SHOUTcast-style server keeps beside the stream.
 * Its body is one comma-separated line: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title (which may hold commas itself).
 */
final class HtmlInfoTask extends BaseTrackInfoTask<String> {

    /** The page was read but is no status page. */
    static final int STATUS_BAD_PAGE = -1;
    /** The server could not be reached; a later try may work. */
    static final int STATUS_UNREACHABLE = -2;
    /** There is no status page for this uri: the server answered with an error, or the uri names no server. */
    static final int STATUS_NO_PAGE = -3;

    /** The listener of the older track-info helpers; a failure reports its status before the result. */
    interface ResultListener extends TrackInfoListener {
        void onResult(StreamMetadata result);

        /** uri is the stream whose page failed, status one of the STATUS_ values. */
        void onHtmlStatus(String uri, int status);

        @Override
        default void onRequestCompletion(StreamMetadata result) {
            onResult(result);
        }
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // The page is a few bytes; a server that sends the stream instead is not read to its end.
    private static final int MAX_PAGE_CHARS = 16384;

    private int status;

    HtmlInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            page = read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        }
        catch (MalformedURLException e) {
            status = STATUS_NO_PAGE;
            return null;
        }
        catch (IOException e) {
            status = STATUS_UNREACHABLE;
            return null;
        }
        if (page == null) {
            status = STATUS_NO_PAGE;
            return null;
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null) {
            status = STATUS_BAD_PAGE;
        }
        return metadata;
    }

    /** The page, or null when the server answers with an error or the uri is not served over HTTP. */
    private static String read(URL url) throws IOException {
        URLConnection opened = url.openConnection();
        if (!(opened instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server gives the status page to browsers and the stream to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder page = new StringBuilder();
            try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[4096];
                int count;
                while (page.length() < MAX_PAGE_CHARS && (count = in.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            }
            return page.toString();
        }
        finally {
            connection.disconnect();
        }
    }

    /** The metadata in the page's body, or null when the body is not the status line. */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        if (fields.length == 7) {
            // The title comes HTML-escaped ("Rock &amp; Roll").
            metadata.songTitle = Html.fromHtml(fields[6]).toString().trim();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result == null && listener instanceof ResultListener) {
            ((ResultListener) listener).onHtmlStatus(uri, status);
        }
        super.onPostExecute(result);
    }
}
