package com.dradario.teloletbuskekinian;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/** The app's memory cache of decoded asset images, keyed by asset path. */
final class ImageCache {
    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> drawables;

    private ImageCache() {
        drawables = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /** The cached image, or null after starting task to load it. */
    BitmapDrawable getDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = drawables.get(assetPath);
        if (drawable == null) {
            task.execute();
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        drawables.put(assetPath, drawable);
    }
}
