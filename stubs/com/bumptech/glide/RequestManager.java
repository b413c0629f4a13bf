// Stand-in for Glide's RequestManager.
package com.bumptech.glide;

public class RequestManager {
    private final Glide glide;

    RequestManager(Glide glide) {
        this.glide = glide;
    }

    public RequestBuilder load(String url) {
        return new RequestBuilder(glide, url);
    }
}
