/*
 * Places app storage in a "Qanzone" folder on external storage. The "Cache" folder beneath it is
 * worked out on the first request, created on disk if absent, and then reused.
 */
package com.syteria.storage;

import android.os.Environment;

import com.syteria.util.CommonUtils;

import java.io.File;

public class DefaultPathProvider extends PathProvider {

	private String rootPath = "";
	private String cachePath;
		
	public DefaultPathProvider() {
		rootPath =
				Environment.getExternalStorageDirectory().getAbsolutePath() + 
				File.separator + "Qanzone";				
	}

	@Override
	public String getRootPath() {		
		return rootPath;
	}

	@Override
	public String getCachePath() {
		if(rootPath == null)
			return null;
		
		if(cachePath == null || cachePath.length() == 0)
		{
			cachePath = rootPath + File.separator + "Cache";
			if(! CommonUtils.fileExists(cachePath))
				new File(cachePath).mkdir();
		}
		
		return cachePath;
	}

	@Override
	public String getCoversPath() {
		// Relative path, not placed under the root folder.
		return "Downloads" + File.separator + "Covers";
	}
}
