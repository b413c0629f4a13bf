// Stand-in for Glide's okhttp3 integration: GlideUrl models fetched with the given OkHttpClient.
package com.bumptech.glide.integration.okhttp3;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUrlLoader {
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final OkHttpClient client;

        public Factory(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public InputStream load(GlideUrl model) throws IOException {
            // Runs the call synchronously on the caller's thread; Glide's OkHttp fetcher enqueues
            // it instead.
            Response response = client.newCall(new Request.Builder().url(model.toStringUrl()).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            return response.body().byteStream();
        }
    }
}
