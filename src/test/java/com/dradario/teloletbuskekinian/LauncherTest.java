/*
 * Uses Robolectric to check three things: the app's launcher entry resolves to MainActivity alone,
 * MainActivity lists screens by title, and tapping the Gallery93725 title starts that screen. It
 * also checks that the screen's Up button starts MainActivity again and finishes the screen.
 * startFromLauncherIntent resolves the MAIN/LAUNCHER intent in the package manager before it
 * builds the activity. titles reads the list that the activity places as the first child of its
 * content view.
 */
package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** The screens the launcher lists, in order, by title. */
    static List<String> titles(MainActivity launcher) {
        // Expects the ListView to be the content view's first child and every adapter item to be a
        // String, or these casts fail.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    static MainActivity startFromLauncherIntent() {
        // The package restriction limits the query to this app, so the count of one checks only
        // this app's manifest.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        // setup() takes the activity through create, start and resume, so the list exists before
        // titles reads it.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    @Test
    public void listsScreensByTitleOpensTheTappedOneAndUpReturns() {
        MainActivity launcher = startFromLauncherIntent();
        List<String> titles = titles(launcher);
        int gallery = titles.indexOf(launcher.getString(R.string.Gallery93725_activity_title));
        assertTrue(gallery >= 0);

        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Passes the title's position as both position and row id, with no view; the started
        // intent is recorded rather than launched.
        list.performItemClick(null, gallery, gallery);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Gallery93725.class.getName(), opened.getComponent().getClassName());

        Gallery93725 screen = Robolectric.buildActivity(Gallery93725.class, opened).setup().get();
        // android.R.id.home is the Up button; the screen must consume it, start MainActivity and
        // be finishing.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
