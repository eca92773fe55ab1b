/*
 * Tests the photo gallery screen and its content screen under Robolectric: the thumbnail grid,
 * opening a photo, the context menu's wallpaper and share items, and the storage-permission flow.
 * Before each test, AsyncTasks run inline, a media content provider is registered under "media",
 * and the gallery is set up with the main looper drained. contextItem builds the menu a row's long
 * press would show and picks an item by group id. WallpaperManager is shadowed so that setting a
 * wallpaper keeps the bytes and broadcasts the change, and read drains any stream for byte
 * comparisons.
 */
package com.dradario.teloletbuskekinian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryTest.WallpaperService.class)
public class GalleryTest {
    /**
     * Asset folder of the photos; assertions join it with a file name.
     */
    private static final String FOLDER = "Gallery93725/gallery_626618_417767_93725/";
    private Application app;
    private Gallery93725 gallery;
    private RecyclerView grid;

    @Before
    public void openGallery() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaRows.class, "media");
        gallery = Robolectric.buildActivity(Gallery93725.class).setup().get();
        grid = gallery.findViewById(R.id.recycler);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MenuItem contextItem(int position, int group) {
        // The menu is built from the row view's createContextMenu directly, so no long press or
        // window menu is involved.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        grid.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Throwing here fails the test at the lookup rather than later on a null item.
        throw new AssertionError("no item of group " + group);
    }

    /**
     * Device stand-in for the tests: the wallpaper service, which keeps the image and announces
     * the change. Robolectric 4.18.1's own WallpaperManager shadow fails to load on SDK 35
     * (NoClassDefFoundError: android/app/wallpaper/WallpaperDescription).
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperService {
        /**
         * Static because getInstance returns a new manager on each call, so state kept on an
         * instance would not reach the test.
         */
        static byte[] wallpaper;

        @Implementation
        protected static WallpaperManager getInstance(android.content.Context context) {
            // Shadow.newInstanceOf makes a WallpaperManager without running its constructor; its
            // calls then route to this shadow.
            return Shadow.newInstanceOf(WallpaperManager.class);
        }

        @Implementation
        protected void setStream(InputStream data) throws java.io.IOException {
            wallpaper = read(data);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        }
    }

    /**
     * Reads to the end in 4096-byte chunks and closes the stream even when a read fails; used for
     * assets, the provider's stream and wallpaper data.
     */
    static byte[] read(InputStream in) throws java.io.IOException {
        try (InputStream s = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = s.read(b)) != -1; ) {
                // A read may return fewer than 4096 bytes, so only the first n are written.
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void showsAThumbnailForEveryPhoto() {
        String[] thumbs = gallery.getResources().getStringArray(R.array.Gallery93725_photo_index_files);
        // One grid row per entry in the photo index files array.
        assertEquals(thumbs.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < thumbs.length; i++) {
            ImageView thumbnail = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.thumbnail);
            assertNotNull(thumbs[i], thumbnail.getDrawable());
            assertNull(thumbnail.getTag());
        }
        // A decoded bitmap with a positive width shows the first thumbnail was loaded from image
        // data.
        assertTrue(((BitmapDrawable) ((ImageView) grid.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.thumbnail)).getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void tapOpensThePhotoAtThatPosition() {
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery93725_Content.class.getName(), opened.getComponent().getClassName());
        // The tapped position travels to the content screen as the index_position extra.
        assertEquals(2, opened.getIntExtra("index_position", -1));

        Gallery93725_Content content = Robolectric.buildActivity(Gallery93725_Content.class, opened).setup().get();
        // The photo is the first child of the content screen's root view.
        ImageView photo = (ImageView) ((android.view.ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(480, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersTheSetAsChooser() {
        // With the permission already granted, the screen skips its rationale and acts at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(gallery.onContextItemSelected(contextItem(0, 1)));

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The URI is a row in the registered media provider's external images table.
        assertTrue(attach.getData().toString().startsWith("content://media/external/images/media/"));
        java.io.File copy = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "Telolet Bus Kekinian/wallpaper.jpg");
        assertTrue(copy.exists());
    }

    @Test
    public void withoutASetAsHandlerTheWallpaperIsSetFromTheAsset() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checking on, starting an intent that nothing resolves fails, which sends
        // the screen down its no-handler path.
        shadowOf(app).checkActivities(true);
        gallery.onContextItemSelected(contextItem(1, 1));

        // The wallpaper bytes must equal the second photo's asset read directly.
        assertArrayEquals(read(app.getAssets().open(FOLDER + "bus_green.jpg")), WallpaperService.wallpaper);
        // Idling lets the toast posted after the change be shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperWaitsForTheStoragePermission() {
        // Reporting that a rationale should show makes the screen open its dialog before asking.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        gallery.onContextItemSelected(contextItem(0, 1));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 2 is the one the denial below must be delivered with.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Discards any activity left from the rationale step so the last check sees only what
        // follows the denial.
        shadowOf(gallery).getNextStartedActivity();

        gallery.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        // After a denial nothing may be started.
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheAssetThroughTheProvider() throws Exception {
        // Group 3 on position 3 is the share item for bus_yellow.jpg.
        gallery.onContextItemSelected(contextItem(3, 3));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI is the provider's authority followed by the asset path.
        assertEquals("content://com.dradario.teloletbuskekinian.provider.FileAssetProvider/" + FOLDER + "bus_yellow.jpg", stream.toString());

        // Reading through the content resolver goes through the provider, and the bytes must match
        // the asset.
        byte[] shared = read(app.getContentResolver().openInputStream(stream));
        assertArrayEquals(read(app.getAssets().open(FOLDER + "bus_yellow.jpg")), shared);
        try {
            // An asset path that does not exist must raise FileNotFoundException; reaching fail
            // means the provider served something.
            app.getContentResolver().openInputStream(Uri.parse("content://com.dradario.teloletbuskekinian.provider.FileAssetProvider/" + FOLDER + "missing.jpg"));
            fail("a missing asset was served");
        }
        catch (FileNotFoundException expected) {
        }
    }
}
