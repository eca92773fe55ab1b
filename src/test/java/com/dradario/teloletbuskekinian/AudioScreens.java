package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives an audio screen as a user and the system would: starts it, runs the services it starts
 * and delivers their broadcasts. Its four track arrays may be swapped for a test's own, in the
 * screen and in its playlist manager alike.
 */
final class AudioScreens<T extends AppCompatActivity> {
    /** The system keeps a bound service alive; its binder holds it only weakly. */
    private static AudioService bound;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    T screen;
    private final ActivityController<T> controller;
    /** The intents of the services run, in order. */
    final List<Intent> ran = new ArrayList<>();
    private final List<Integer> arrays = new ArrayList<>();
    private final String[][] tracks;

    /** The real AudioService, which the system hands to every screen that binds it. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        bound = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), bound.onBind(null));
        return bound;
    }

    /** Runs AsyncTasks inline, makes every track last trackMillis and be ready at once, and binds AudioService. */
    static AudioService setUp(int trackMillis) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        return bindAudioService();
    }

    /**
     * intent: the one the screen is started with, or null; tracks: the files, titles, descriptions
     * and types read in place of the screen's arrays, or null for the shipped ones.
     */
    AudioScreens(Class<T> screenClass, Intent intent, AudioService service, String[][] tracks) {
        this.service = service;
        this.tracks = tracks;
        for (String array : new String[] {"files", "titles", "descriptions", "types"}) {
            arrays.add(ReflectionHelpers.getStaticField(R.array.class, screenClass.getSimpleName() + "_track_" + array));
        }
        controller = Robolectric.buildActivity(screenClass, intent);
        if (tracks != null) {
            ReflectionHelpers.setField(AppCompatActivity.class, controller.get(), "mResources", withTracks(controller.get().getResources()));
        }
        screen = controller.setup().get();
        runServices();
    }

    private Resources withTracks(Resources real) {
        Resources resources = new Resources(real.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                int i = arrays.indexOf(id);
                return (i >= 0 && tracks != null) ? tracks[i] : super.getStringArray(id);
            }
        };
        resources.setImpl(real.getImpl());
        return resources;
    }

    /**
     * Long-presses the row for its track info, whose fetch stays under way, and taps Refresh; the
     * device turns while the manager expands the playlist on its own thread. The system shows the
     * saved progress dialog again, which Robolectric leaves out; then the services run.
     */
    void turnWhileTrackInfoAndExpandRun(int position, int progressDialogId) {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        longPress(position, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        app.getSharedPreferences(screen.getClass().getName() + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        screen = controller.recreate().get();
        screen.showDialog(progressDialogId);
        runServices();
    }

    /** Runs each service the screen started and delivers what they send. */
    void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ran.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            else {
                IntentService started = Robolectric.buildIntentService(ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(IntentService.class), intent).create().get();
                final Resources resources = withTracks(started.getResources());
                ReflectionHelpers.setField(started, "mBase", new ContextWrapper(started.getBaseContext()) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                });
                ReflectionHelpers.callInstanceMethod(started, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the view and runs the services it started. */
    void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** Picks the options menu item and runs the services it started. */
    void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    boolean isBold(int position) {
        Typeface typeface = ((TextView) row(position).findViewById(R.id.row_title)).getTypeface();
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    List<String> rowTitles() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(title(i));
        }
        return titles;
    }

    /** Long-presses a row and picks the item with that title from the track menu it opens. */
    void longPress(int position, int title) {
        row(position).performLongClick();
        Menu menu = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no track-menu item " + screen.getString(title));
    }

    /**
     * Long-presses a row and picks a set-as-sound item while the app may not write settings; OK
     * on the screen's dialog opens the system's write-settings screen, where the user allows it
     * and comes back. The screen goes on to ask for the storage permission.
     */
    void passWriteSettingsStep(int position, int title) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        longPress(position, title);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** The text of the ACTION_SEND the screen started. */
    String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's section, or null when the section is hidden. */
    static String section(int id) {
        return section(dialog(), id);
    }

    /** The dialog's section, or null when the section is hidden. */
    static String section(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Pages served on 127.0.0.1 by path (404 for others) while a test runs, and the paths asked for. */
    static final class Pages extends ExternalResource {
        final Map<String, String> bodies = new ConcurrentHashMap<>();
        final List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server;

        @Override
        protected void before() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                String body = bodies.get(path);
                byte[] bytes = (body != null ? body : "").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        @Override
        protected void after() {
            server.stop(0);
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        /** Serves the body at the path; returns its address. */
        String serve(String path, String body) {
            bodies.put(path, body);
            return url(path);
        }
    }
}
