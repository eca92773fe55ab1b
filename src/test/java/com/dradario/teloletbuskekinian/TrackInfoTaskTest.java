/*
 * Drives HtmlInfoTask against a local HttpServer, where each test sets the reply body and status
 * code for /7.html through page and code. The AsyncTask executor is swapped for one that runs
 * inline, and the main looper is idled after execute, so the listener has been called before any
 * assertion. heard records the listener calls in order, so a test checks both what was reported
 * and in which sequence.
 */
package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private String page;
    private int code;
    /** What the listener heard, in order. */
    private final List<String> heard = new ArrayList<>();
    private StreamMetadata result;

    /** A listener like the screens' TrackResultListener helpers. */
    private final HtmlInfoTask.ResultListener resultListener = new HtmlInfoTask.ResultListener() {
        @Override
        public void onResult(StreamMetadata metadata) {
            result = metadata;
            heard.add("result " + (metadata == null ? "null" : "found"));
        }

        @Override
        public void onHtmlStatus(String uri, int status) {
            heard.add("status " + status + " " + uri);
        }
    };

    /** The listener of the screens' own flow, which reads null as a failure. */
    private final BaseTrackInfoTask.TrackInfoListener screen = new BaseTrackInfoTask.TrackInfoListener() {
        @Override
        public void onRequestCompletion(StreamMetadata metadata) {
            result = metadata;
            heard.add("completion " + (metadata == null ? "null" : "found"));
        }
    };

    @Before
    public void serveStatusPage() throws Exception {
        // Runs the task's background work on the calling thread, which makes each fetch
        // synchronous.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; the stream uri below points at the same host, and the results
        // show the task reading this page.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void fetch(BaseTrackInfoTask.TrackInfoListener listener, String uri) {
        new HtmlInfoTask(listener).execute(uri);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusPageIsParsed() {
        code = 200;
        // Seven comma-separated fields: current, status, peak, max and unique listeners, bitrate,
        // then the title, which keeps its own comma and has &amp; decoded to &.
        page = "<html><body>12,1,40,100,9,128,Telolet &amp; Friends, Live</body></html>";
        fetch(screen, streamUri());

        assertEquals("[completion found]", heard.toString());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Telolet & Friends, Live", result.getSongTitle());
    }

    /**
     * The TrackResultListener helpers keep the uri for -1 and -3 (no use asking again) and not
     * for -2; the screens' listeners hear a null result.
     */
    @Test
    public void failuresReachTheListenerWithTheirStatus() {
        String uri = streamUri();
        code = 200;
        page = "<html><body>Welcome to this radio</body></html>";
        // A 200 page without the fields reports -1.
        fetch(resultListener, uri);
        assertEquals("[status -1 " + uri + ", result null]", heard.toString());

        heard.clear();
        code = 404;
        // A 404 reports -3.
        fetch(resultListener, uri);
        assertEquals("[status -3 " + uri + ", result null]", heard.toString());

        heard.clear();
        server.stop(0);
        // With the server stopped the connection fails, which reports -2.
        fetch(resultListener, uri);
        assertEquals("[status -2 " + uri + ", result null]", heard.toString());

        heard.clear();
        // The screen listener gets only a null completion and no status.
        fetch(screen, uri);
        assertEquals("[completion null]", heard.toString());
    }

}
