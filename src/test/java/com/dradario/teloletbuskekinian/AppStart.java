/*
 * start launches MainActivity through LauncherTest, takes the launcher's ListView as the first
 * child of the content view and clicks each row in turn. The intent that each click starts is
 * turned back into its screen class and built with Robolectric. save drains the main looper, draws
 * the decor view into a bitmap and writes it as a PNG named after the screen.
 */
package com.dradario.teloletbuskekinian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, from its MAIN/LAUNCHER entry, opens every screen the launcher
 * lists and saves a picture of each under target/screens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AudioScreens.bindAudioService();
        MainActivity launcher = LauncherTest.startFromLauncherIntent();
        save(launcher, "launcher");
        // Relies on the launcher's layout putting the list as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
            // The click starts no real activity under Robolectric; the shadow records the intent,
            // whose component names the screen to build.
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the screen through create, start and resume with the clicked intent,
            // as the launcher would.
            save(Robolectric.buildActivity(screen, opened).setup().get(), screen.getSimpleName());
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        // Work started by the screen (images, playlists) finishes off the main thread.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The decor's size comes from the layout pass done by setup(); ARGB_8888 keeps full color
        // and alpha.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File folder = new File("target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screens/" + name + ".png");
    }
}
