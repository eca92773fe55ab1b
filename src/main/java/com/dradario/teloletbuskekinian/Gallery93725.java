/*
 * Shows the images bundled in the app's assets as a grid and lets the user open one, share it, or
 * set it as wallpaper from a long-press menu. onCreate sizes square thumbnails from the display
 * and attaches the nested PhotoAdapter, which binds each asset path to a cell through ImageCache.
 * A tap starts the content screen with the position, and the context menu sends the position and
 * action back to onContextItemSelected. Setting a wallpaper first checks the storage permission,
 * then copies the asset into the public pictures folder and registers it with the media store. It
 * then offers a "set as" chooser, or on older systems, or when the chooser cannot start and no
 * alternative exists, writes the image through WallpaperManager. A receiver, registered in
 * onCreate and unregistered in onDestroy, shows a success toast when a wallpaper change arrives
 * while wallpaperPending is set.
 */
package com.dradario.teloletbuskekinian;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery93725 extends AndromoActivity {
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker helper = new AndromoActivity.ParentReachabilityChecker();
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Set to 2 just before asking for storage access; the rationale dialog's listener passes it
     * on, so the permission result arrives in case 2 of onRequestPermissionsResult.
     */
    int requestCode;
    PhotoAdapter adapter;
    protected RecyclerView recyclerView;
    /**
     * Holds the chosen position while the permission request is in progress, so the result
     * callback sets the same image the user picked.
     */
    private int selectedItemId;
    /**
     * -1 means no style has been chosen yet, and onCreate then takes the app default.
     */
    int styleId = -1;
    private int lastPosition = -1;
    /**
     * Fixed at construction; it gates the wallpaper menu entry, the group 1 handler and
     * setAsWallpaper.
     */
    private boolean wallpaperSupported;
    private boolean shareEnabled;
    /**
     * True from a direct WallpaperManager write until the next wallpaper-changed broadcast or a
     * failed write, so the receiver only reports changes this screen made. The chooser path never
     * sets it.
     */
    private boolean wallpaperPending;
    private final BroadcastReceiver setWallpaperReceiver;
    /**
     * Edge length in pixels of each square cell; onCreate computes it and each PhotoViewHolder
     * reads it.
     */
    private int thumbnailSize;
    private int columnCount;
    /**
     * 1 picks a grid with spacing, 0 or any other value a vertical list.
     */
    private int layoutType;

    public Gallery93725() {
        wallpaperSupported = !DeviceCheck.isWallpaperBlocked();
        shareEnabled = true;
        wallpaperPending = false;
        setWallpaperReceiver = new WallpaperChangeReceiver();
        thumbnailSize = 0;
        columnCount = 0;
        layoutType = 1;
    }

    private Uri copyAssetToPictures(int position, boolean isWallpaper) {
        Uri copied = null;

        String assetPath = getAssetPath(position);
        if (assetPath != "") {

            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {

                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its dot and starts at the last one, so "a.b.jpg" gives
                // ".jpg".
                String fileExt = fileName.substring(fileName.lastIndexOf("."));
                if (isWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                    else {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                }
                else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExt = ".jpg";
                    }
                }

                File picturesDir;
                // From FROYO on, the platform call supplies the public Pictures folder; earlier
                // builds assemble the same path under the storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Telolet Bus Kekinian");
                }
                else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Telolet Bus Kekinian");
                }
                // Creates the whole folder chain, so the copy below has a directory to write into.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                String picturesPath = picturesDir.getAbsolutePath();
                if (picturesPath != null) {
                    picturesPath = uniqueFileUri(picturesPath, fileName, fileExt);
                }

                File copyPath = null;
                if (picturesPath != null) {
                    copied = Uri.parse(picturesPath);
                    if (copied != null) {
                        copyPath = new File(copied.getPath());
                    }
                }
                if (copyPath != null) {
                    try  {
                        copyStream(getResources().getAssets().openFd(assetPath), copyPath);
                        // The scan request lets the media store learn about the new file, which
                        // the _data lookup in setAsWallpaper relies on.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copied));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // A copy broken off partway is removed, so no row is made for it.
                        copyPath.delete();
                    }
                }
            }

        }

        return copied;
    }

    /**
     * Maps a list position to a path under this gallery's asset folder via the photo_files array,
     * returning "" for an empty entry. The adapter draws from photo_index_files with the same
     * positions, so both arrays must stay in the same order and length.
     */
    private String getAssetPath(int itemId) {
        String assetPath;

        String[] files = getResources().getStringArray(R.array.Gallery93725_photo_files);
        if (files[itemId] != "") {
            assetPath = "Gallery93725/gallery_626618_417767_93725/" + files[itemId];
        }
        else {
            assetPath = "";
        }

        return assetPath;
    }

    // Appends a counter to the name until no file with that name exists in the directory
    private static String uniqueFileUri(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        int counter = 0;
        while (file.exists()) {
            counter++;
            fileName = baseName + counter + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Streams the asset into the file in 8 KB chunks. Read or write errors are logged and
     * rethrown, so the caller can delete a partial file. Both streams are closed in the finally
     * block, input first.
     */
    private static void copyStream(AssetFileDescriptor descriptor, File file) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(descriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            // read returns -1 only at the end, and the last chunk may be short, so only the bytes
            // actually read are written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Takes one of two routes. Before GINGERBREAD, unless WallpaperHelper asks for the chooser,
     * the asset is streamed straight into WallpaperManager. Otherwise a copy gets a media store
     * row and is offered to other apps through an ACTION_ATTACH_DATA chooser.
     */
    private void setAsWallpaper(int itemId) {
        String assetPath;
        if (!wallpaperSupported) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser()) {
            assetPath = getAssetPath(itemId);
            if (assetPath != "") {
                try {
                    // The flag is raised before setStream so the broadcast that follows finds it
                    // set, and it is lowered again on failure so later outside changes do not
                    // toast.
                    wallpaperPending = true;
                    InputStream asset = getResources().getAssets().open(assetPath);
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery93725.this);
                    wallpaperManager.setStream(asset);
                    asset.close();
                }
                catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            if (!wallpaperSupported) {
                return;
            }

            assetPath = getAssetPath(itemId);
            if (assetPath != "") {
                // wallpaperSupported is always true at this point, so the copy is named
                // "wallpaper".
                Uri fileUri = copyAssetToPictures(itemId, wallpaperSupported);
                File pictureFile = new File(fileUri.getPath());
                String filePath = pictureFile.getAbsolutePath();
                int pictureId;
                Uri imgUri = null;
                // Looks for an existing media store row by file path. The requested scan may not
                // have finished, so when no row matches and the file exists, a row holding only
                // the path is inserted directly.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, "_data=? ", new String[] {filePath}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    pictureId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    imgUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(pictureId));
                }
                else if (pictureFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    imgUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null) {
                    cursor.close();
                }

                // With no row found or inserted there is nothing to hand to other apps, and the
                // method ends silently.
                if (imgUri != null) {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(imgUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    Intent chosenIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    chosenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(chosenIntent);
                    }
                    catch (ActivityNotFoundException e) {
                        // If the chooser cannot be started, a helper-provided alternative is shown
                        // when one exists; otherwise the asset is written with WallpaperManager,
                        // as on the older route.
                        if (WallpaperHelper.hasAlternative()) {

                            WallpaperHelper.showAlternative(this);

                        }
                        else {
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream asset = getResources().getAssets().open(assetPath);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery93725.this);
                                        wallpaperManager.setStream(asset);
                                        asset.close();
                                    }
                                    catch (IOException ioe) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException npe) {

                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Label reported as this screen's activity type.
     */
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id carries the adapter position set in onCreateContextMenu, and the group id
     * picks the action: 1 sets the wallpaper, 3 shares, and 2 is consumed with no action. Other
     * groups, and ids of -1 (a holder with no position), go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean defaultResult;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1: {

                    //wallpaper
                    if (wallpaperSupported) {
                        // Both values are stored before any prompt, because the grant may arrive
                        // later in onRequestPermissionsResult.
                        requestCode = 2;
                        selectedItemId = itemId;
                        // Any result other than PERMISSION_GRANTED means the storage permission
                        // still has to be requested.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String rationaleMessage = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        switch (whichButton) {
                                            // Only a positive answer leads to the permission
                                            // request.
                                            case DialogInterface.BUTTON_POSITIVE:
                                            {
                                                // Reads the field at click time, which is 2,
                                                // matching the case handled in
                                                // onRequestPermissionsResult.
                                                ActivityCompat.requestPermissions(Gallery93725.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                                                break;
                                            }
                                        }
                                    }

                                };

                                new AlertDialog.Builder(this).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
                            }
                            else {
                                // The literal 2 is the same code the rationale path uses, so both
                                // routes end in the same result case.
                                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        }
                        else {
                            setAsWallpaper(selectedItemId);
                        }
                    }

                    defaultResult = true;
                    break;
                }
                case 2: {
                    defaultResult = true;
                    break;
                }
                case 3: {

                    //share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String assetPath;
                        if (shareEnabled) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            assetPath = getAssetPath(itemId);
                            if (assetPath != "") {
                                // The shared stream points at the app's asset provider with the
                                // asset path appended, so this branch neither copies the file nor
                                // asks for storage permission. An empty asset path leaves
                                // shareIntent null and nothing is started.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dradario.teloletbuskekinian.provider.FileAssetProvider/" + assetPath));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                            else {
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    defaultResult = true;
                    break;
                }
                default: {
                    defaultResult = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            defaultResult = super.onContextItemSelected(item);
        }

        return defaultResult;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first and released in onDestroy, so wallpaper changes are heard for this
        // screen's whole life.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(setWallpaperReceiver, filter);
        if (styleId == -1) {
            styleId = AppDefaults.getDefaultStyle(this);
        }
        setToolbarTitle(R.string.Gallery93725_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Worked example for a 1080x1920 display: min(360, 640) gives 360, 1080/360 gives 3
            // columns exactly, and cells stay 360.
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
            columnCount = display.getWidth()/thumbnailSize;

            // If the width does not divide evenly, one more column is added. For a 1920x1080
            // display, 1920/360 is 5.33, so 6 columns are used.
            double realCount = display.getWidth()/(double)thumbnailSize;
            if (columnCount < realCount) {
                columnCount++;
            }
            // The cell is then shrunk to fill the width exactly; in the 6-column case 1920/6 gives
            // 320.
            thumbnailSize = display.getWidth()/columnCount;

            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                }
                default: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this);
            // Spacing is only added in grid mode; the list layout gets no decoration.
            if (layoutType == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(adapter);
        }
        // Runs whether or not the recycler was found.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(setWallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Only code 2 is handled here. An empty grantResults, as from a cancelled request, leaves the
     * wallpaper unset.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                //wallpaper
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedItemId);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Reads the photo_index_files names once in the constructor, so the item count is that array's
     * length. It builds each asset path from the same folder that getAssetPath uses.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        private Context context;
        private ImageCache imageCache;
        int photoArrayId;
        Resources resources;
        String photoFiles[];

        public PhotoAdapter(Context context) {
            this.imageCache = null;
            this.photoArrayId = R.array.Gallery93725_photo_index_files;
            resources = Gallery93725.this.getResources();
            photoFiles = resources.getStringArray(photoArrayId);
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);
        }

        public final int getItemCount() {
            return photoFiles.length;
        }

        public final void
        onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
            PhotoViewHolder holder = (PhotoViewHolder)viewholder;
            if (holder == null) {
                return;
            }
            if (holder.thumbnail == null) {
                return;
            }
            String assetPath = "Gallery93725/gallery_626618_417767_93725/" + photoFiles[position];
            ImageLoadTask thumbnailTask = new ImageLoadTask(holder.thumbnail, assetPath);
            holder.thumbnail.setTag(assetPath);

            BitmapDrawable drawable = imageCache.getDrawable(assetPath, thumbnailTask);
            if (drawable != null) {
                holder.thumbnail.setImageDrawable(drawable);
                holder.thumbnail.setTag(null);
            }
        }

        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params but not attached; RecyclerView
            // attaches it itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view);
        }

        public final class PhotoViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail;

            /**
             * Every cell opens the content screen on tap. The long-press menu is only wired when
             * at least one action is enabled. The thumbnail is forced to a thumbnailSize square.
             */
            public PhotoViewHolder(View view) {
                super(view);
                this.thumbnail = null;
                view.setOnClickListener(this);
                if (wallpaperSupported || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                thumbnail = view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                    thumbnail.setLayoutParams(params);
                }
            }

            /**
             * Opens the detail screen, loaded by class name, with the position as the
             * "index_position" extra and CLEAR_TOP set. If the class cannot be found, the tap does
             * nothing.
             */
            public final void onClick(View view) {
                int position = getAdapterPosition();
                try {
                    Class contentClass = Class.forName("com.dradario.teloletbuskekinian.Gallery93725_Content");
                    Intent contentIntent = new Intent(Gallery93725.this, contentClass);
                    contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    contentIntent.putExtra("index_position", position);
                    ContentLauncher.launch(Gallery93725.this, contentIntent);
                }
                catch (ClassNotFoundException e) {

                }
            }

            /**
             * Each entry's item id is the adapter position, and groups 1 and 3 match the cases in
             * onContextItemSelected; an action that is switched off adds no entry.
             */
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int itemId = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperSupported) {
                    menu.add(1, itemId, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, itemId, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Toasts only while wallpaperPending is set, then clears the flag so one write yields at most
     * one toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
