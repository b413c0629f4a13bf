/*
 * Keeps a process-wide list of the font files found in the reader's font directory. init builds
 * the single instance from the application context, and its constructor scans the directory at
 * once, so getInstance is meant to be called only after init. As a BroadcastReceiver, the instance
 * rescans when it receives a media-mounted broadcast. Public methods are synchronized on the
 * instance, so a rescan and a getFontFiles copy never run at the same time. release detaches the
 * reading listener and dismisses the popup window.
 */
package com.syteria.reader.domain.font;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.PopupWindow;

import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.ui.reading.ReadingEventListener;
import com.syteria.reader.ui.reading.ReadingFeature;
import com.syteria.util.FontNameParser;

import java.io.File;
import java.util.LinkedList;

public class FontsManager extends BroadcastReceiver {

	public static interface FontSelector {

	}

	/**
	 * Holds a font's display name and its path; a new entry starts enabled.
	 */
	public class FontInfo {

		protected String name;
		protected String path;
		protected boolean enabled = true;

		public String getName() {
			return name;
		}

		public String getPath() {
			return path;
		}

	}

	/**
	 * Private, so instances come only from init; the scan runs here, so getFontFiles is already
	 * filled when init returns.
	 */
	private FontsManager(Context appContext) {
		this.appContext = appContext;
		refresh();
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		// Any other action is ignored; a mounted volume may hold the font directory, so the list
		// is rebuilt.
		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			refresh();
		}
	}

	private static FontsManager instance;

	/**
	 * Each call replaces the singleton with a new instance, which scans the directory again.
	 */
	public static synchronized void init(Context appContext) {
		instance = new FontsManager(appContext);
	}

	/**
	 * With assertions disabled this returns null when init has not run yet.
	 */
	public static synchronized FontsManager getInstance() {
		assert instance != null;
		return instance;
	}

	public synchronized boolean isSupported() {
		return false;
	}

	public synchronized boolean hasCustomFonts() {
		return ReaderEnvironment.getInstance().isWifiAutoDownloadFont();
	}

	public class FontFile extends FontInfo {

		protected File file;
		protected boolean cached = false;
		protected String path2;

		protected FontFile() {
			super();
		}

		public File getFile() {
			return file;
		}

		@Override
		public String getName() {
			return name;
		}

	}

	private final LinkedList<FontFile> fontFiles = new LinkedList<FontFile>();

	/**
	 * Returns an array copy, so callers can iterate it while a later rescan clears and refills the
	 * list; the array is empty when no fonts were found.
	 */
	public synchronized FontFile[] getFontFiles() {
		return fontFiles.toArray(new FontFile[0]);
	}

	private final LinkedList<Object> pendingTasks = new LinkedList<Object>();

	private final LinkedList<FontListener> listeners = new LinkedList<FontListener>();

	public synchronized void addListener(FontListener l) {
		assert l != null;
		listeners.add(l);
	}

	public synchronized void removeListener(FontListener l) {
		assert l != null;
		listeners.remove(l);
	}

	public synchronized void selectFont(Activity owner,
			FontSelector selector) {

	}

	/**
	 * The listener is removed only when both page and callback are set, and the callback is
	 * cleared so a second call skips this step; the popup is dismissed only while showing.
	 */
	public synchronized void release() {
		if (readingPage != null && readingCallback != null) {
			readingPage.removeEventListener(readingCallback);
			readingCallback = null;
		}
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private final Context appContext;

	private ReadingFeature readingPage;
	private ReadingEventListener readingCallback;
	private PopupWindow popupWindow;

	private boolean loaded = false;
	private boolean dirty = false;

	private boolean visible = false;

	public synchronized File getFontDir() {
		return ReaderEnvironment.getInstance().getFontDir();
	}

	private void refresh() {
		scanFontFiles();
	}

	private void scanFontFiles() {
		// Clearing first means a rescan drops fonts that are no longer in the directory instead of
		// adding duplicates.
		fontFiles.clear();

		for (File file : ReaderEnvironment.listFontFiles(getFontDir())) {
			FontFile font = new FontFile();
			font.cached = false;
			// path2 keeps the absolute path and path only the file name, so for fonts/Serif.ttf
			// path is "Serif.ttf".
			font.path2 = file.getAbsolutePath();
			font.file = new File(font.path2);
			font.path = file.getName();
			// The display name is parsed from the full path, not the bare file name.
			font.name = toDisplayName(font.path2);
			fontFiles.add(font);
		}
	}

	private String toDisplayName(String filepath) {
		// TextUtils.isEmpty treats null and "" alike, so both give an empty display name without
		// calling the parser.
		if (!TextUtils.isEmpty(filepath)) {
			return new FontNameParser().parse(filepath);
		}
		return "";
	}

}
