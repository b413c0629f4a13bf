/*
 * getProxyUrl answers with a file uri for a cached url; otherwise it starts at most one background
 * download thread per url and returns the url itself. The thread writes to a ".part" file, posts
 * percent progress to the url's listeners on the main thread, renames the file into place, then
 * trims the folder by the policy. The listener map and the loading set are guarded by this
 * object's lock.
 */
package com.syteria.reader.common.proxy;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.syteria.reader.ReaderApp;
import com.syteria.reader.common.media.MediaStateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Caches online media (videos) on the device. A url that is not cached yet is downloaded in the
 * background while it keeps playing from the network; once complete it plays from its file.
 */
public class ProxyCache {

	public static class Builder {
		private CacheStorage storage;
		private int maxSize;
		private CachePolicy policy;

		public Builder(ReaderApp app) {
		}

		public Builder setStorage(CacheStorage storage) {
			this.storage = storage;
			return this;
		}

		/** The number of files kept. */
		public Builder setMaxSize(int maxSize) {
			this.maxSize = maxSize;
			return this;
		}

		public Builder setPolicy(CachePolicy policy) {
			this.policy = policy;
			return this;
		}

		public ProxyCache build() {
			return new ProxyCache(storage, maxSize, policy);
		}
	}

	private final CacheStorage storage;
	private final int maxSize;
	private final CachePolicy policy;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Listeners by url; copy-on-write lists let the main thread iterate while listeners are added
	 * or removed.
	 */
	private final Map<String, CopyOnWriteArrayList<MediaStateListener>> listeners = new HashMap<String, CopyOnWriteArrayList<MediaStateListener>>();
	/**
	 * Urls whose download thread is running; guarded by this.
	 */
	private final HashSet<String> loading = new HashSet<String>();

	private ProxyCache(CacheStorage storage, int maxSize, CachePolicy policy) {
		this.storage = storage;
		this.maxSize = maxSize;
		this.policy = policy;
	}

	public File getCacheFile(String url) {
		return storage.fileFor(url);
	}

	public boolean isCached(String url) {
		return getCacheFile(url).isFile();
	}

	/** The address to play the url from: its file when cached, else the url while it is cached. */
	public String getProxyUrl(String url) {
		if (isCached(url))
			return Uri.fromFile(getCacheFile(url)).toString();
		startCaching(url);
		return url;
	}

	public synchronized void registerCacheListener(MediaStateListener listener, String url) {
		CopyOnWriteArrayList<MediaStateListener> list = listeners.get(url);
		if (list == null)
			listeners.put(url, list = new CopyOnWriteArrayList<MediaStateListener>());
		list.addIfAbsent(listener);
	}

	public synchronized void unregisterMediaController(MediaStateListener listener) {
		for (CopyOnWriteArrayList<MediaStateListener> list : listeners.values())
			list.remove(listener);
	}

	private synchronized void startCaching(final String url) {
		// add returns false when the url is already present, so a second call during a download
		// starts nothing.
		if (!loading.add(url))
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				File target = getCacheFile(url);
				// Writing to ".part" keeps isCached false until the whole file exists, since
				// isCached checks only the target.
				File part = new File(target.getPath() + ".part");
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					long length = connection.getContentLengthLong();
					long done = 0;
					int lastPercent = -1;
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
						byte[] buffer = new byte[16384];
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
							done += n;
							// Progress stops at 99 until the rename: 5,000,000 of 10,000,000 bytes
							// gives 5,000,000 * 99 / 10,000,000 = 49. An unknown length (-1)
							// reports 0 throughout.
							int percent = length > 0 ? (int) (done * 99 / length) : 0;
							// Posting only on a change limits a download to about a hundred posts.
							if (percent != lastPercent)
								notifyProgress(url, target, lastPercent = percent);
						}
					}
					// Trimming runs after the rename, so the new file counts toward maxSize as the
					// most recently modified one.
					if (part.renameTo(target)) {
						policy.trim(storage.getDirectory(), maxSize);
						notifyProgress(url, target, 100);
					}
				} catch (Exception e) {
					e.printStackTrace();
					part.delete();
				} finally {
					// Removing the url even after a failure lets a later getProxyUrl try again.
					synchronized (ProxyCache.this) {
						loading.remove(url);
					}
				}
			}
		}).start();
	}

	private void notifyProgress(final String url, final File file, final int percent) {
		final CopyOnWriteArrayList<MediaStateListener> list;
		// Only the lookup holds the lock; the list is read later on the main thread.
		synchronized (this) {
			list = listeners.get(url);
		}
		if (list == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (MediaStateListener listener : list)
					listener.onCacheProgress(file, url, percent);
			}
		});
	}
}
