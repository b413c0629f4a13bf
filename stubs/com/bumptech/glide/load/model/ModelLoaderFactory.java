// Stand-in for Glide's ModelLoaderFactory, reduced to opening a model's data.
package com.bumptech.glide.load.model;

public interface ModelLoaderFactory<T, Y> {
    Y load(T model) throws Exception;
}
