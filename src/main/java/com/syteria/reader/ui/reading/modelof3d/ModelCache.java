/*
 * Keeps the files a 3D model needs in one shared cache directory, and copies them out of the book
 * on a background task when any are missing. Those files are the model file, an optional
 * background image and any child images. load records the source, host and listener, then either
 * reports ready at once or starts a DownloadTask. The task reads each file through the host's page
 * drawable, writes it with writeFile, re-checks the cache and reports ready or failed on the UI
 * thread. One shared instance holds only the latest request, so a new load replaces the fields an
 * earlier task's callbacks read.
 */
package com.syteria.reader.ui.reading.modelof3d;

import android.os.AsyncTask;

import com.syteria.kernel.Qz3DModelInfo;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.book.ModelSource;
import com.syteria.reader.ui.reading.ReadingFeature;
import com.syteria.reader.ui.reading.multicallout.MediaCache;
import com.syteria.util.CommonUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ModelCache {
	
	private static ModelCache instance;
	
	private ReadingFeature host;
	private ModelSource modelInfoSet;
	private MediaCache.MediaCacheListener callback;
	private DownloadTask downloadTask;
	/**
	 * Cache files are keyed by CommonUtils.getFileName of each path, so two paths with the same
	 * file name share one cache file.
	 */
	public static String cacheDir = ReaderEnvironment.getInstance().getModelDir().getAbsolutePath();
	
	static public ModelCache getInstance() {
		if (instance == null) {
			instance = new ModelCache();
		}
		return instance;
	}
	
	public void load(ModelSource modelInfoSet, ReadingFeature host, MediaCache.MediaCacheListener callback) {
		this.modelInfoSet = modelInfoSet;
		this.host = host;
		this.callback = callback;
		
		// When every file is already on disk the listener is told synchronously, and no task is
		// created.
		if (isCached(modelInfoSet.getModels())) {
			callback.onCacheReady();
			return;
		}
		this.downloadTask = new DownloadTask();
		downloadTask.execute();
	}
	
	/**
	 * Returns false as soon as a model file or a non-empty background image is missing. A missing
	 * child image also gives false. An empty model list gives true.
	 */
	private boolean isCached(ArrayList<Qz3DModelInfo> infoList) {
		
		boolean allCached = true;
		int i, j;
		for (i = 0; i < infoList.size(); i++) {
			Qz3DModelInfo info = infoList.get(i);
			String fileName = CommonUtils.getFileName(info.filePath);
			File file = new File(cacheDir, fileName);
			if (!file.exists()) {
				return false;
			}
			
			if (!info.bgImage.isEmpty()) {
				fileName = CommonUtils.getFileName(info.bgImage);
				file = new File(cacheDir, fileName);
				if (!file.exists()) {
					return false;
				}
			}
			
			for (j = 0; j < info.mChildImages.length; j++) {
				fileName = CommonUtils.getFileName(info.mChildImages[j]);
				file = new File(cacheDir, fileName);
				if (!file.exists()) {
					allCached = false;
					break;
				}
			}
		}
		return allCached;
	}
	
	/**
	 * A file that already exists is kept, not overwritten. A null or empty buffer writes nothing,
	 * which later makes isCached fail. If writing throws, the partly written file is deleted so it
	 * is not mistaken for a cached one.
	 */
	private void writeFile(byte[] buffer, String dir, String filename) {

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		File file = new File(dir, filename);
		try {
			File storeDic = new File(dir);
			if (!storeDic.exists()) {
				storeDic.mkdirs();
			}
			if (file.exists()) {
				return;
			}
			if (buffer == null || buffer.length == 0) {
				return;
			}
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(buffer);
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Removes the model file and child image files of the current modelInfoSet from cacheDir.
	 */
	private void deleteFiles() {
		ArrayList<Qz3DModelInfo> infoList = modelInfoSet.getModels();
		int i, j;
		for (i = 0; i < infoList.size(); i++) {
			Qz3DModelInfo info = infoList.get(i);
			String fileName = CommonUtils.getFileName(info.filePath);
			File file = new File(cacheDir, fileName);
			if (file.exists()) {
				file.delete();
			}
			
			for (j = 0; j < info.mChildImages.length; j++) {
				fileName = CommonUtils.getFileName(info.mChildImages[j]);
				file = new File(cacheDir, fileName);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * cancel(true) may interrupt the background read, and the task then gets onCancelled instead
	 * of onPostExecute.
	 */
	public void cancel() {
		if (this.downloadTask != null) {
			this.downloadTask.cancel(true);
		}
	}
	
	private ModelCache() {
		
	}
	
	class DownloadTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Snapshots taken when the task is built, so a later load that swaps the outer fields does
		 * not change what this task reads.
		 */
		private final ModelSource taskSource = modelInfoSet;
		private final ReadingFeature taskHost = host;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			int i, j;
			ArrayList<Qz3DModelInfo> infoList = taskSource.getModels();
			for (i = 0; i < infoList.size(); i++) {
				Qz3DModelInfo info = infoList.get(i);
				byte[] dataBlock = taskHost.getPageDrawable().readBytes(info.filePath);
				writeFile(dataBlock, cacheDir, CommonUtils.getFileName(info.filePath));
				
				if (!info.bgImage.isEmpty()) {
					dataBlock = taskHost.getPageDrawable().readBytes(info.bgImage);
					writeFile(dataBlock, cacheDir, CommonUtils.getFileName(info.bgImage));
				}
				
				for (j = 0; j < info.mChildImages.length; j++) {
					String url = info.mChildImages[j];
					dataBlock = taskHost.getPageDrawable().readBytes(url);
					writeFile(dataBlock, cacheDir, CommonUtils.getFileName(url));
				}
			}
			
			// Success is judged by checking the files on disk again, not by the results of the
			// writes.
			if (isCached(taskSource.getModels())) {// successfully download
				return 1;
			} else { // fail to download
				return 0;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread and uses the outer callback field, so it reports to whichever
			// listener the latest load set.
			if (result == 1) {// successfully download
				callback.onCacheReady();
			} else { // fail to download
				callback.onLoadFailed();
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Deletes only if no newer load has replaced this task. For example, if the same
			// source is loaded again, downloadTask no longer equals this, so the new task's files
			// survive.
			if (modelInfoSet == taskSource && downloadTask == this) {
				deleteFiles();
			}
		}
	}
}
