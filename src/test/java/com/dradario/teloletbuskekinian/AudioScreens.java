package com.dradario.teloletbuskekinian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives an audio screen as a user and the system would: starts it, runs the services it starts
 * and delivers their broadcasts. Its track arrays may be swapped for a test's own, in the screen
 * and in its playlist manager alike.
 */
final class AudioScreens<T extends AppCompatActivity> {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    final T screen;
    private final List<Integer> arrays;
    private final String[][] tracks;

    /** tracks: the files, titles, descriptions and types; null for the shipped ones. */
    AudioScreens(Class<T> screenClass, AudioService service, String[][] tracks, int... arrays) {
        this.service = service;
        this.tracks = tracks;
        this.arrays = new ArrayList<>();
        for (int id : arrays) {
            this.arrays.add(id);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screenClass);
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

    /** Runs each service the screen started and delivers what they send. */
    void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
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

    View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> rowTitles() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the item with that title from the track menu. */
    void longPress(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        runServices();
    }

    /** The shown info dialog's section, or null when the section is hidden. */
    static String section(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
