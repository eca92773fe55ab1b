/*
 * Steps Playlist's cursor through shuffle and repeat modes over generated ASSET tracks. It also
 * expands PODCAST_FEED tracks fetched from an HttpServer on a free loopback port. serve can hold
 * back the response until a latch opens, which lets a test call cancel while a feed download is
 * blocked. stopServer shuts down the server after any test that started one.
 */
package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** The rules the playlist's cursor follows, and the expansion of a podcast feed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Set only by serve; it stays null in tests that fetch nothing.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static Playlist assets(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "ASSET";
        }
        // The file name is also used as each track's title and description: track0.wav, track1.wav
        // and so on.
        return new Playlist.PlaylistExpander("audio", "Tracks").addTracks(files, files, files, types).build();
    }

    @Test
    public void aShuffledListPlaysEveryOtherTrackOnceFromTheCurrentOne() {
        Playlist playlist = assets(6);
        // The index is set before shuffling, and the shuffled order must start from track 2, so
        // five advances cover the other five tracks once each.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>(Arrays.asList(2));
        for (int i = 0; i < 5; i++) {
            assertTrue(playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC));
            // add returns false on a repeat, which catches a track played twice or a return to 2.
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // Without repeat the end of the order is the end.
        int last = playlist.getCurrentIndex();
        // After the sixth track the order is used up, so advance returns false and the cursor
        // stays put.
        assertFalse(playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the order wraps to its start, which is the starting track 2.
        assertTrue(playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysATrackThatEndsButTheListenerMovesOn() {
        Playlist playlist = assets(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // AUTOMATIC stands for a track that ended by itself; under ONE_TRACK the cursor stays at
        // 2.
        assertTrue(playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // Next stops at the last track, previous at the first: only ALL_TRACKS wraps.
        assertFalse(playlist.advance(Playlist.PlaylistTrigger.MANUAL));
        // From 2, these calls go to 1, then 0, then stay at 0.
        playlist.previous();
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    /** Serves the feed once release opens; requested opens when the request arrives. */
    private String serve(String rss, CountDownLatch requested, CountDownLatch release) throws Exception {
        // Port 0 asks the system for a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Signals the request before blocking, so the test knows the download is in flight.
            requested.countDown();
            try {
                release.await();
            }
            catch (InterruptedException e) {
                return;
            }
            byte[] body = rss.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    @Test
    public void aFeedIsExpandedIntoItsEpisodes() throws Exception {
        // The release latch is already at zero, so the response goes out at once.
        String feed = serve("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Bus Talk</title>"
                + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Notes</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>", new CountDownLatch(1), new CountDownLatch(0));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("audio", "Talk");
        Playlist playlist = expander.addTracks(new String[] {"low.wav", feed}, new String[] {"Low", "Feed"},
                new String[] {"", ""}, new String[] {"ASSET", "PODCAST_FEED"}).build();

        // The "Notes" item has no enclosure and is dropped, so the asset plus two episodes make
        // three items.
        assertEquals(3, playlist.size());
        assertEquals("low.wav", playlist.getUriAt(0));
        AudioItem one = playlist.getItem(1);
        assertEquals("http://127.0.0.1/1.mp3", one.uri);
        assertEquals("One", one.title);
        assertEquals("First", one.description);
        // The channel title becomes the episode's album.
        assertEquals("Bus Talk", one.album);
        assertTrue(one.isDownloadable());
        assertEquals("Two", playlist.getItem(2).title);
    }

    @Test
    public void cancelBreaksOffAFeedThatIsStillLoading() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String feed = serve("<rss/>", requested, release);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("audio", "Talk");
        // addTracks runs on a worker thread because it blocks until the feed answers.
        Thread worker = new Thread(() -> expander.addTracks(new String[] {feed}, new String[] {""}, new String[] {""}, new String[] {"PODCAST_FEED"}));
        worker.start();
        // Waiting for the request makes cancel land mid-download rather than before it starts.
        requested.await();
        expander.cancel();
        // release opens only after the join, so a worker that has ended shows that cancel broke
        // off the blocked read; the server never answered.
        worker.join(5000);
        release.countDown();

        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // A cancelled expander builds no playlist.
        assertNull(expander.build());
    }
}
