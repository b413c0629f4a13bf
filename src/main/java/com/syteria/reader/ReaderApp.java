/*
 * Sets up the reader's services for the application. A ProxyCache is built on first request
 * through getReaderComponent. On the background init thread it sets up the environment, settings,
 * paths, bitmap memory cap, EPUB library, screen monitor, bookshelf and fonts, in that order. The
 * font cache is then built on another thread. getMainActivityClass names QzMainActivity, which
 * QzReaderActivity opens with its launch intent.
 */
package com.syteria.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.syteria.core.app.ManagedApplication;
import com.syteria.core.ui.DensityUtil;
import com.syteria.model.ReaderSettings;
import com.syteria.reader.common.ScreenStatusMonitor;
import com.syteria.reader.common.cache.BitmapCache;
import com.syteria.reader.common.cache.MemoryTrimListener;
import com.syteria.reader.common.proxy.CachePolicy;
import com.syteria.reader.common.proxy.CacheStorage;
import com.syteria.reader.common.proxy.ProxyCache;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.domain.epub.EpubLibHolder;
import com.syteria.reader.domain.font.FontsManager;
import com.syteria.storage.PathManager;

import java.util.Arrays;
import java.util.List;

/**
 * {@code ReaderApp} is the singleton application instance of the reader.
 */
public abstract class ReaderApp extends ReaderAppBase {
	
	private ProxyCache readerComponent;
	private final int cacheLimit = 100;
	
	/**
	 * Builds the cache on the first call and keeps it on the application object; the context's
	 * application must be a ReaderApp or the cast throws.
	 */
	public static ProxyCache getReaderComponent(Context context) {
		ReaderApp app = (ReaderApp) context.getApplicationContext();
		ProxyCache component = app.readerComponent;
		if (component == null) {
			component = app.buildComponent();
			app.readerComponent = component;
		}
		return component;
	}

	private ProxyCache buildComponent() {
		ProxyCache readerComponent = new ProxyCache.Builder(this).setStorage(
				CacheStorage.create(this))
				.setMaxSize(cacheLimit).setPolicy(
						new CachePolicy()).build();
		return readerComponent;
	}

	public static ReaderApp getInstance3() {
		return (ReaderApp) ReaderAppBase.getInstance2();
	}

	@Override
	protected void initInBackground() {
		ReaderEnvironment.init(this);
		ReaderSettings.initInstance(getInstance3());

		//初始化pathManager
		PathManager.init();
		
		addOnRunningStateChangedListener(
				new ActivityStateListener() {
					@Override
					public void onRunningStateChanged(ManagedApplication app,
							RunningState preRunninState, RunningState curRunninState) {
						// When the app moves to the UNDERGROUND state, cached bitmaps are trimmed
						// at the ApplicationExit level.
						if (curRunninState == RunningState.UNDERGROUND) {
							BitmapCache
									.trimMemory(MemoryTrimListener.TrimLevel.ApplicationExit);
						}
					}
				});
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Caps memory at five times what BitmapCache.byteCount reports for one ARGB_8888 bitmap
		// the size of the screen.
		DensityUtil.memoryLimit
				.setMaxBytes(5 * BitmapCache.byteCount(metrics.widthPixels,
						metrics.heightPixels, Bitmap.Config.ARGB_8888));
		EpubLibHolder.initialize(this, ReaderEnvironment.getInstance());
		ScreenStatusMonitor.install(this);
		BookshelfManager.initialize(this, ReaderEnvironment.getInstance());
		
		
		
		FontsManager.init(this);
		List<FontsManager.FontFile> fontFiles=Arrays.asList(FontsManager.getInstance().getFontFiles());
		for(FontsManager.FontFile fontFile:fontFiles)
		{
			String fontname=fontFile.getFile().getName();
			final long start = System.currentTimeMillis();
			// Drops the extension only for the log lines, e.g. kai.ttf becomes kai; registerFont
			// still receives the full file name.
			fontname=fontname.substring(0, fontname.lastIndexOf("."));
			Log.e("fontRegist", "init font:"+fontname+"start");
			Log.e("fontRegist", "fontpath :"+fontFile.getFile().getAbsolutePath());
			// Fonts are registered in turn on the init thread, and all of them are registered
			// before the cache thread below starts.
			EpubLibHolder.getInstance().getEpubLib().registerFont(fontFile.getFile().getName(), fontFile.getFile().getParent());
			Log.e("fontRegist", "init font"+fontname+"end,cost time" + (System.currentTimeMillis() - start)
					+ "ms");
		}
		// A separate thread, so initInBackground returns, and isInitFinished can turn true,
		// without waiting for the font cache.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final long start2 = System.currentTimeMillis();
				EpubLibHolder.getInstance().getEpubLib().createFontCache();
				Log.e("fontRegist", "user fonts end,cost time "
						+ (System.currentTimeMillis() - start2) + " ms");
				Log.e("jdoe", "产生字体缓存文件结束");
			}
		}).start();
		
		
	
		
	}

	public Class<? extends Activity> getMainActivityClass() {
		return QzMainActivity.class;
	}
}
