// Stand-in for Glide's Registry: the loader that opens GlideUrl models, replaceable by the app.
package com.bumptech.glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;
import java.net.URL;

public class Registry {
    private ModelLoaderFactory<GlideUrl, InputStream> urlLoader = new ModelLoaderFactory<GlideUrl, InputStream>() {
        @Override
        public InputStream load(GlideUrl model) throws Exception {
            return new URL(model.toStringUrl()).openStream();
        }
    };

    /** replace */
    @SuppressWarnings("unchecked")
    public <M, D> Registry b(Class<M> modelClass, Class<D> dataClass, ModelLoaderFactory<? extends M, ? extends D> factory) {
        // Other model and data pairs are ignored here; Glide's replace registers any pair.
        if (modelClass == GlideUrl.class && dataClass == InputStream.class)
            urlLoader = (ModelLoaderFactory<GlideUrl, InputStream>) factory;
        return this;
    }

    ModelLoaderFactory<GlideUrl, InputStream> urlLoader() {
        return urlLoader;
    }
}
