/*
 * Shows one photo full screen. The "index_position" extra picks a file name from the
 * Gallery93725_photo_files array, and that asset is decoded into an ImageView that fits it to the
 * screen.
 */
package com.dradario.teloletbuskekinian;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows one photo of Gallery93725, the one at the extra "index_position". */
public class Gallery93725_Content extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(photo);
        String[] files = getResources().getStringArray(R.array.Gallery93725_photo_files);
        int position = getIntent().getIntExtra("index_position", 0);
        // A position outside the array leaves the view empty instead of throwing; a missing extra
        // gives 0, the first photo.
        if (position >= 0 && position < files.length) {
            try (InputStream in = getAssets().open("Gallery93725/gallery_626618_417767_93725/" + files[position])) {
                photo.setImageBitmap(BitmapFactory.decodeStream(in));
            }
            catch (IOException e) {
                // A photo that cannot be opened is only logged, and the screen stays blank.
                e.printStackTrace();
            }
        }
    }
}
