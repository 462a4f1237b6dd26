package com.cyritec.listeningenglish.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class BitmapCache {
    private static ImageLoader imageLoader;
    private static LruCache<String, Bitmap> bitmapCache;

    public static ImageLoader getImageLoader(Context context) {
        // Only the first call builds the loader and cache; later calls return the same instance
        // whatever context they pass.
        if (imageLoader == null) {
            // Get memory class of this device, exceeding this amount will throw an
            // OutOfMemory exception.
            final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // The cache gets an eighth of this size.
            final int cacheSize = 1024 * 1024 * memClass;

            // getMemoryClass is in megabytes, so cacheSize is in bytes, and the LRU gets an eighth
            // of it. For example, a memory class of 64 gives 67,108,864 bytes and a limit of
            // 8,388,608 bytes.
            bitmapCache = new LruCache<String, Bitmap>(cacheSize / 8) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmapSize(key, bitmap);
                }

                protected int bitmapSize(String key, Bitmap bitmap) {
                    // The cache size will be measured in bytes rather than number
                    // of items.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };

            imageLoader =
                    new ImageLoader(Volley.newRequestQueue(context),
                            new ImageLoader.ImageCache() {
                                @Override
                                public Bitmap getBitmap(String url) {
                                    if(url.contains("file://")){
                                        return BitmapFactory.decodeFile(url.substring(url.indexOf("file://") + 7));
                                    }
                                    else
                                        return bitmapCache.get(url);
                                }

                                @Override
                                public void putBitmap(String url, Bitmap bitmap) {
                                    // File-scheme bitmaps are stored here too, but getBitmap never
                                    // reads them back from the cache.
                                    bitmapCache.put(url, bitmap);
                                }
                            });
        }

        return imageLoader;

    }
}
