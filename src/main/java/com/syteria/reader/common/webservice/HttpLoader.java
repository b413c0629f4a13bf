/*
 * A subclass implements fetch, sending requests through execute with the shared client. load
 * queues one run on the executor, and whether fetch throws decides which callback is posted to the
 * main looper.
 */
package com.syteria.reader.common.webservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One HTTP job: fetch() runs on the executor, then onSuccess() or onError() on the main thread.
 */
public abstract class HttpLoader {

	private final ScheduledExecutorService executor;
	private final DefaultHttpClient httpClient;
	/**
	 * Bound to the main looper, so the callbacks run on the UI thread whichever executor thread
	 * ran fetch.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public HttpLoader(ScheduledExecutorService executor, DefaultHttpClient httpClient) {
		this.executor = executor;
		this.httpClient = httpClient;
	}

	protected abstract void fetch() throws Exception;

	protected void onSuccess() {
	}

	protected void onError() {
	}

	public HttpResponse execute(HttpUriRequest request) throws Exception {
		return httpClient.execute(request);
	}

	public void load() {
		loadWithPolicy(CachePolicy.USE_CACHE_IF_FRESH);
	}

	/** Requests go out as plain HTTP; with USE_CACHE_IF_FRESH nothing forces a reload. */
	public void loadWithPolicy(CachePolicy policy) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok;
				try {
					fetch();
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
					ok = false;
				}
				// Copied into a final local so the posted Runnable can read it.
				final boolean succeeded = ok;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (succeeded)
							onSuccess();
						else
							onError();
					}
				});
			}
		});
	}
}
