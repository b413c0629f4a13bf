/*
 * Keeps one video or audio item at a time in the app cache directory so it can be played from a
 * local file. The single shared instance takes a request, names a cache file after it, and either
 * reports the file ready at once or copies the item's stream there on a background task. Progress,
 * readiness and failure go to the most recent listener. A new request replaces the current item,
 * file and listener.
 */
package com.syteria.reader.ui.reading.multicallout;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.QzStream;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.reader.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class MediaCache {
	/**
	 * Eviction starts at this many regular files in the cache directory: with three or more
	 * present, the oldest is deleted before a download.
	 */
	private final int cacheLimit = 3;

	/**
	 * Maps a cache file's absolute path to its length as a decimal string, written only after a
	 * successful download. It is held only in memory, so a file left by an earlier process has no
	 * entry and is downloaded again.
	 */
	private Map<String, String> cachedSizes = new HashMap<String, String>();
	private static MediaCache instance;

	private CacheDownloadTask downloadTask;
	private MediaCacheListener listener;
	private QzVideoInfo videoInfo;
	private QzAudioInfo audioInfo;
	private File cacheFile;
	private String cacheDirPath;
	private final int videoType = 100;
	private final int audioType = 101;
	private int mediaType;
	long mediaId;

	public static MediaCache getInstance() {
		if (instance == null) {
			instance = new MediaCache();
		}

		return instance;
	}

	private MediaCache() {
	}

	/**
	 * Media other than QzVideoInfo or QzAudioInfo is ignored and the listener is never called.
	 * Only the field matching mediaType is replaced.
	 */
	public void requestMedia(long id, Object media, Context context,
			MediaCacheListener listener) {
		if (media instanceof QzVideoInfo) {
			videoInfo = (QzVideoInfo) media;
			mediaType = videoType;
		} else if (media instanceof QzAudioInfo) {
			audioInfo = (QzAudioInfo) media;
			mediaType = audioType;
		} else {
			return;
		}

		mediaId = id;
		this.listener = listener;
		startCaching(context);
	}

	public String getCachePath() {
		return cacheFile.getAbsolutePath();
	}

	public void cancelDownload() {
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
	}

	private void startCaching(Context context) {
		assert (listener != null);

		cacheDirPath = context.getCacheDir().getAbsolutePath();
		// The name is the md5 of the id followed by the media path; for example, id 42 and path
		// a/b.mp4 hash the text "42a/b.mp4".
		cacheFile = new File(context.getCacheDir(), FileUtils.md5(mediaId
				+ (mediaType == videoType ? videoInfo.mVideoPath
						: audioInfo.mAudioPath)));
		// A hit needs a non-empty file whose length equals the recorded one, so a partial file
		// fails and is downloaded again.
		if (cacheFile.exists()
				&& cacheFile.length() > 0
				&& ("" + cacheFile.length()).equals(cachedSizes.get(cacheFile
						.getAbsolutePath()))) {
			listener.onCacheReady();
		} else {
			downloadTask = new CacheDownloadTask();
			downloadTask.execute();
		}
	}

	private void deleteCacheFile() {
		synchronized (cacheFile) {
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
		}
	}

	/**
	 * When at least cacheLimit files exist, this deletes the one with the smallest lastModified
	 * and drops its recorded size, so that path cannot count as a hit.
	 */
	private void evictOldestFiles() {
		if (TextUtils.isEmpty(cacheDirPath)) {
			return;
		}

		File dir = new File(cacheDirPath);
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile()
						&& !pathname.getName().equalsIgnoreCase(".")
						&& !pathname.getName().equalsIgnoreCase("..");
			}
		};
		File[] files = dir.listFiles(filter);
		if (files.length < cacheLimit) {
			return;
		}

		File toDel = files[0];
		for (int i = 1; i < files.length; i++) {
			if (toDel.lastModified() > files[i].lastModified()) {
				toDel = files[i];
			}
		}

		toDel.delete();

		String path = toDel.getAbsolutePath();
		if (cachedSizes != null && cachedSizes.containsKey(path)) {
			cachedSizes.remove(path);
		}
	}

	public interface MediaCacheListener {
		public void onCacheReady();

		public void onLoadFailed();

		public void onProgress(int value);
	}

	private class CacheDownloadTask extends AsyncTask<Void, Long, Integer> {
		/**
		 * The target is captured at creation, so a later request that replaces cacheFile cannot
		 * redirect this copy. The same object is the lock shared with onCancelled and
		 * deleteCacheFile.
		 */
		private final File file = cacheFile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Integer doInBackground(Void... param) {
			synchronized (file) {
				QzStream inputStream = null;
				FileOutputStream outputStream = null;
				boolean opened = false;
				try {
					evictOldestFiles();
					if (mediaType == videoType) {
						inputStream = videoInfo.mVideoStream;
					} else {
						inputStream = audioInfo.mAudioStream;
					}

					Log.e("mcache", "inputStream.getLength() = "
							+ inputStream.getLength());
					inputStream.open(3);
					opened = true;
					inputStream.reset();
					outputStream = new FileOutputStream(
							file);
					// Copies in chunks of at most 1024 bytes, with the last chunk trimmed. For
					// example, 2500 bytes are written as 1024, 1024 and 452, and then len reaches
					// 0.
					long currentLength = 0;
					while (!isCancelled()) {
						long len = 1024;
						if (currentLength + 1024 > inputStream.getLength()) {
							len = inputStream.getLength() - currentLength;
						}

						if (len > 0) {
							outputStream.write(inputStream.read(len));
							outputStream.flush();
							currentLength += len;
							// Sends bytes written and the total, such as 1024 of 2500, which
							// onDownloadProgress turns into 40 percent.
							publishProgress(currentLength,
									inputStream.getLength());
						} else {
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				} finally {
					try {
						if (outputStream != null) {
							outputStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (opened) {
							inputStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return 0;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			onDownloadProgress(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDownloadDone(result);
		}

		protected void onDownloadProgress(Long... values) {
			// 更新进度
			if (listener != null) {
				float f = values[0] * 1.0f / values[1];

				listener.onProgress((int) (100 * f));
			}
		}

		/**
		 * After cancellation AsyncTask calls this instead of onPostExecute, so the partial file is
		 * removed and the listener hears nothing.
		 */
		@Override
		protected void onCancelled() {
			// 取消删除文件
			super.onCancelled();
			synchronized (file) {
				if (file.exists()) {
					file.delete();
				}
			}
		}

		protected void onDownloadDone(Integer result) {
			super.onPostExecute(result);

			// Only a task whose file is still the current cacheFile reports, so a task superseded
			// by a newer request or by reset stays silent.
			if (listener != null && file == cacheFile) {
				if (result == 0) {
					listener.onCacheReady();
					cachedSizes.put(file.getAbsolutePath(), ""
							+ file.length());
				} else {
					listener.onLoadFailed();
					deleteCacheFile();
				}
			}
		}
	}

	/**
	 * After this, a finishing task sees cacheFile changed and does not notify its listener.
	 */
	public void reset() {
		videoInfo = null;
		audioInfo = null;
		cacheFile = null;
	}
}
