/*
 * Holds one process-wide Volley request queue and an image loader built on it with an in-memory
 * bitmap cache. init must run before either getter, and each getter throws IllegalStateException
 * until it has.
 */
package org.linphone.volley;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class MyVolley {

    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;
    private MyVolley() {}

    /**
     * Calling init again replaces both fields with a new queue and a new loader.
     */
    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);

        // getMemoryClass gives the per-app heap limit in megabytes, so a class of 64 yields
        // 1024*1024*64/8 = 8388608 bytes (8 MB) for the cache.
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        int cacheSize = 1024 * 1024 * memClass / 8;

        mImageLoader = new ImageLoader(mRequestQueue,
                new BitmapLruCache(cacheSize));
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static ImageLoader getImageLoader() {
        if (mImageLoader != null) {
            return mImageLoader;
        } else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }
}
