/*
 * Checks AudioCacheService under Robolectric, with AsyncTask work run inline and a local
 * HttpServer as the download source. The server sends a 20000-byte tone as audio/wav, or as
 * text/html for ".html" paths. For "/slow" paths it sends the tone a second time only after
 * slowBody is released. A registered receiver collects the cache's broadcasts into received. await
 * polls until a condition holds, and on each round it starts the services the app asked for and
 * runs the main looper. Tests cover downloads, refusals, cancellation, files already held, no
 * network, delete, save and load, and the order of saving and loading when another cache file is
 * requested.
 */
package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dradario.teloletbuskekinian.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService started with its actions and bound as the screens bind it. The services it
 * starts are run as the system runs them (one instance per class), and downloads come from a
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.dradario.teloletbuskekinian.";
    /**
     * Prefix of the cache's intent extras, as in X + "FROM_URI".
     */
    private static final String X = P + "extra.";
    /**
     * Filled in start with the index cast to byte, so the pattern wraps every 256 bytes: index 256
     * holds 0, and index 128 holds -128.
     */
    private static final byte[] TONE = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * The Accept header of each request, in arrival order.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * Holds back the second half of a "/slow" reply; the cancel test and stop() release it, so no
     * server thread is left waiting.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * Incremented for every start, so each start command gets its own id.
     */
    private int startId;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // AsyncTask work runs on the thread that starts it, so downloads end within the start call
        // or the polling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) i;
        }
        // Port 0 takes a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // A length of 0 sends the body chunked, without a known size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
                if (path.startsWith("/slow")) {
                    out.flush();
                    slowBody.await();
                    out.write(TONE);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The filter also takes the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is created but not started; each test starts it with its own intent.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void stop() {
        // Releases any held "/slow" reply before the server stops.
        slowBody.countDown();
        server.stop(0);
    }

    private void startAction(String action, String extra, String value) {
        // Every direct start here uses start id 1.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(extra, value)).startCommand(0, 1);
    }

    /** Starts each service the app asked for, reusing the running instance as the system does. */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<?> started = running.get(type);
            // One instance per service class: the first intent creates it, and later intents go to
            // the same instance.
            if (started == null) {
                started = Robolectric.buildService(type, intent).create();
                running.put(type, started);
            }
            started.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Gives up after 10 s and sleeps 10 ms between rounds; each round starts waiting services
        // and runs the main looper so that posted broadcasts arrive.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    private Intent awaitBroadcast(String action) throws Exception {
        // The dot keeps a suffix from matching a longer action: ".LOADED" does not match
        // "…DOWNLOADED", while "LOADED" alone would.
        await(() -> received.stream().anyMatch(i -> i.getAction().endsWith("." + action)));
        // When several match, the earliest received is returned.
        return received.stream().filter(i -> i.getAction().endsWith("." + action)).findFirst().get();
    }

    /** A file on disk that the cache holds as downloaded, as a finished download leaves it. */
    private File cachedFile(String uri) throws Exception {
        // The file is placed where the service would put it, then the item's path, downloaded flag
        // and status are set.
        File file = new File(service.createFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TONE);
        service.setItemPath(uri, file.getPath());
        service.setItemDownloaded(uri, true);
        service.setItemStatus(uri, CacheItemState.DOWNLOADED);
        return file;
    }

    @Test
    public void downloadSavesTheFileInTheCacheFolder() throws Exception {
        String uri = base + "tone.wav";
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true)).startCommand(0, 1);
        Intent done = awaitBroadcast("DOWNLOADED");

        String path = done.getStringExtra(X + "TO_PATH");
        assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        assertEquals(service.getItemPath(uri), path);
        // The file sits directly in the cache folder.
        assertEquals(service.getCachePath(), new File(path).getParent());
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        // The partial file is gone once the download has finished.
        assertFalse(new File(service.getPartialPath(uri)).exists());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItemState.DOWNLOADED, service.getStatus(uri));
        // The request asked for audio only.
        assertEquals("audio/*", accepts.get(0));
    }

    @Test
    public void anHtmlReplyIsRefused() throws Exception {
        String uri = base + "page.html";
        startAction("DOWNLOAD", X + "FROM_URI", uri);
        Intent error = awaitBroadcast("ERROR");
        assertEquals(uri, error.getStringExtra(X + "FILE"));
        // The message names the URI and the bare type, without the "; charset=utf-8" that the
        // server also sends.
        assertEquals(app.getString(R.string.download_refused, uri, "text/html"), error.getStringExtra(X + "ERROR_MESSAGE"));

        assertEquals(CacheItemState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        // A refused reply leaves neither the final file nor the partial file.
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.getPartialPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = base + "slow.wav";
        // Called on the service directly instead of through a start intent.
        service.download(uri, false, false);
        awaitBroadcast("DOWNLOADING");
        // The cancel may start services, so they run before the held body is released.
        service.cancelDownload(uri);
        runStartedServices();
        slowBody.countDown();
        // Releasing the body lets the download go on until it sees the cancel.
        await(() -> service.getStatus(uri) == CacheItemState.CANCELLED);

        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.getPartialPath(uri)).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aFileOnDiskIsNotDownloadedAgain() throws Exception {
        String uri = base + "tone.wav";
        File file = cachedFile(uri);
        startAction("DOWNLOAD", X + "FROM_URI", uri);
        // No services are expected, so running the main looper once is enough to deliver the
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(file.getPath(), received.get(0).getStringExtra(X + "TO_PATH"));
        assertTrue(received.get(0).getAction().endsWith(".ALREADY_IN_CACHE"));
        // The item was marked DOWNLOADED, yet a file already on disk is reported as READY.
        assertEquals(CacheItemState.READY, service.getStatus(uri));
        // No download service is started for it.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutNetworkNothingIsDownloaded() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the download is not even recorded as an item.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String uri = base + "tone.wav";
        startAction("DOWNLOAD", X + "FROM_URI", uri);

        assertFalse(service.containsItem(uri));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        String uri = base + "tone.wav";
        File file = cachedFile(uri);
        startAction("DELETE", X + "FROM_URI", uri);
        Intent deleted = awaitBroadcast("DELETED");

        assertEquals(file.getPath(), deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Delete removes the file but keeps the item, now READY and no longer cached.
        assertTrue(service.containsItem(uri));
        assertEquals(CacheItemState.READY, service.getStatus(uri));
    }

    @Test
    public void aSavedCacheLoadsBackTheSameItems() throws Exception {
        String one = base + "one.wav";
        String two = base + "two.wav";
        File file = cachedFile(one);
        // Item one is set to PAUSED at progress 4200, and both values must survive the save and
        // load.
        service.setItemState(one, 4200, CacheItemState.PAUSED);
        service.setItemStatus(two, CacheItemState.QUEUED);
        // A null file name makes the service use the default name checked below.
        startAction("SAVE_CACHE", X + "FILENAME", null);
        assertEquals("com.dradario.teloletbuskekinian_cache.dat", awaitBroadcast("SAVED").getStringExtra(X + "FILENAME"));
        // A new instance is built, so everything it holds must come from the saved file.
        controller.destroy();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        startAction("LOAD_CACHE", X + "FILENAME", null);
        assertEquals("com.dradario.teloletbuskekinian_cache.dat", awaitBroadcast("LOADED").getStringExtra(X + "FILENAME"));

        CacheItem item = service.getItem(one);
        assertEquals(CacheItemState.PAUSED, item.state);
        assertEquals(4200, item.progress);
        assertEquals(file.getPath(), item.path);
        assertTrue(item.downloaded);
        assertEquals(CacheItemState.QUEUED, service.getStatus(two));
        // A URI that was never added is absent after loading.
        assertFalse(service.containsItem(base + "three.wav"));
    }

    @Test
    public void requestingAnotherFileSavesTheFirstBeforeLoadingIt() throws Exception {
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent());
        // The binder holds a reference to the service, which the test uses as a screen would.
        AudioCacheService bound = (AudioCacheService) binder.serviceReference.get();
        String uri = base + "tone.wav";
        bound.requestCache("a.dat");
        awaitBroadcast("LOADED");
        bound.setItemStatus(uri, CacheItemState.QUEUED);

        bound.requestCache("b.dat");
        // Three broadcasts are expected in all: the first load, then the save and the load for the
        // second request.
        await(() -> received.size() == 3);

        List<String> order = new ArrayList<>();
        for (Intent i : received) {
            // Each broadcast becomes its last action part plus its file name, as in "SAVED a.dat".
            order.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " " + i.getStringExtra(X + "FILENAME"));
        }
        assertEquals("[LOADED a.dat, SAVED a.dat, LOADED b.dat]", order.toString());
        // The item added under a.dat is not in b.dat.
        assertFalse(bound.containsItem(uri));
        // The first cache was written to the app's files folder before b.dat was loaded.
        assertTrue(app.getFileStreamPath("a.dat").exists());
    }
}
