// Stand-in for Glide 4.x: Glide.with(context).load(url).into(imageView) fetches the image on a background
// thread through the loader registered for GlideUrl (OkHttp when the app registers it) and shows it.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    private static Glide glide;
    private final Registry registry = new Registry();

    public static synchronized Glide get(Context context) {
        if (glide == null) glide = new Glide();
        return glide;
    }

    public static RequestManager with(Context context) {
        return new RequestManager(get(context));
    }

    public Registry getRegistry() {
        return registry;
    }
}
