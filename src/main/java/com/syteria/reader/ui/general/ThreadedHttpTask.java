/*
 * Base HttpLoader whose instances all receive the same single-thread scheduled executor and the
 * same HTTP client. Both are static and created once when the class initializes; the client comes
 * from NetworkClientFactory, which is given this class's name.
 */
package com.syteria.reader.ui.general;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.impl.client.DefaultHttpClient;

import com.syteria.reader.common.network.NetworkClientFactory;
import com.syteria.reader.common.webservice.HttpLoader;

public abstract class ThreadedHttpTask extends HttpLoader {
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private static final DefaultHttpClient httpClient = NetworkClientFactory.getInstance().createHttpClient(ThreadedHttpTask.class.getName());

    public ThreadedHttpTask() {
        super(executor, httpClient);
    }
}
