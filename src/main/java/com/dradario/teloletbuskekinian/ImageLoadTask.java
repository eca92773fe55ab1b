package com.dradario.teloletbuskekinian;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset image off the main thread and puts it into the ImageCache. The view gets it
 * only while its tag still names this asset, as the adapter may have rebound it meanwhile.
 */
final class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView view;
    private final String assetPath;

    ImageLoadTask(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try (InputStream in = view.getContext().getAssets().open(assetPath)) {
            return new BitmapDrawable(view.getResources(), BitmapFactory.decodeStream(in));
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable == null || drawable.getBitmap() == null) {
            return;
        }
        ImageCache.getInstance(view.getContext()).put(assetPath, drawable);
        if (assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            view.setTag(null);
        }
    }
}
