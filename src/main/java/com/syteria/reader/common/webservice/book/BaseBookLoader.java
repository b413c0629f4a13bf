/*
 * Base for book loaders that use the cache-if-fresh load policy. Every instance shares one
 * five-thread scheduled executor and one HTTP client, both created once when the class loads.
 */
package com.syteria.reader.common.webservice.book;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.impl.client.DefaultHttpClient;

import com.syteria.reader.common.network.NetworkClientFactory;
import com.syteria.reader.common.webservice.CachedLoader;

public abstract class BaseBookLoader extends CachedLoader {

    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);
    private static final DefaultHttpClient httpClient = NetworkClientFactory.getInstance().createHttpClient(BaseBookLoader.class.getName());

    public BaseBookLoader() {
        super(executor, httpClient);
    }

}
