// Stand-in for Glide's RequestBuilder: loads the URL into an ImageView; a later load into the same view wins.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestBuilder {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "glide");
            t.setDaemon(true);
            return t;
        }
    });
    private final Glide glide;
    private final String url;

    RequestBuilder(Glide glide, String url) {
        this.glide = glide;
        this.url = url;
    }

    /**
     * No main-thread check, unlike Glide's into, which throws off the main thread.
     */
    public void into(final ImageView view) {
        view.setTag(url);
        view.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;
        final Handler main = new Handler(Looper.getMainLooper());
        // No memory or disk cache, unlike Glide: each call downloads the image again.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = glide.getRegistry().urlLoader().load(new GlideUrl(url))) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Log.w("Glide", "load failed: " + url, e);
                }
            }
        });
    }
}
