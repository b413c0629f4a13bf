/*
 * Holds one process-wide epub library instance, created by initialize and read by getInstance;
 * initialize must run once, before any getInstance call. The constructor starts the library with
 * the kernel directory path and keeps the display density for later device-size calls.
 */
package com.syteria.reader.domain.epub;

import android.content.Context;
import android.util.DisplayMetrics;

import com.syteria.kernel.epublib.QzEpubLib;
import com.syteria.reader.ReaderEnvironment;

public class EpubLibHolder {
	
	protected EpubLibHolder(Context context, ReaderEnvironment environment) {
		epubLib = new QzEpubLib();
		String kernelPath = environment.getKernelDir().getAbsolutePath();
		epubLib.initialize(kernelPath);
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		densityDpi = displayMetrics.densityDpi;
	}
	
	public QzEpubLib getEpubLib() {
		assert(epubLib != null);
		return epubLib;
	}
	
	/**
	 * Synchronized so concurrent size updates reach the library one at a time; the density comes
	 * from construction.
	 */
	public synchronized void setDeviceSize(int width, int height) {
		 getEpubLib().setDeviceParams(
	        width,
	        height,
	        65535,
	        densityDpi);
	}
	
	public static void initialize(Context context, ReaderEnvironment environment) {
		assert(instance == null);
		instance = new EpubLibHolder(context, environment);
	}
	
	public static EpubLibHolder getInstance() {
		assert(instance != null);
		return instance;
	}
	
	public String getName() {
		String name = "";
		return name;
	}

	private final QzEpubLib epubLib;
    private final int densityDpi;
    
	private static EpubLibHolder instance = null;
	
}
