/*
 * An HttpLoader whose plain load call loads under the policy that uses cached data while it is
 * still fresh.
 */
package com.syteria.reader.common.webservice;

import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.impl.client.DefaultHttpClient;

public abstract class CachedLoader extends HttpLoader {

    public CachedLoader(ScheduledExecutorService executor, DefaultHttpClient httpClient) {
        super(executor, httpClient);
    }

    @Override
    public void load() {
        loadWithPolicy(CachePolicy.USE_CACHE_IF_FRESH);
    }

}
