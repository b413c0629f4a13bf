/*
 * Runs the subclass's initInBackground once on an AsyncTask that onCreate starts. After it
 * returns, two callback queues are drained: initCallbacks where onPostExecute runs, then
 * uiCallbacks through a post to the main thread. runWhenReady runs a task at once when init is
 * done, or queues it until then. isInitFinished reads the task's FINISHED status. onCreate also
 * opens the config preferences, which hold the user locale and the web-access flag.
 */
package com.syteria.reader;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.syteria.core.app.ManagedActivity;
import com.syteria.core.app.ManagedApplication;
import com.syteria.core.async.ThreadUtils;
import com.syteria.reader.domain.audio.ParaAudioPlayer;
import com.syteria.reader.ui.reading.ReadingFeature;

import java.util.LinkedList;
import java.util.Locale;

/**
 * {@code ReaderAppBase} basically handles reader initialization.
 */
public abstract class ReaderAppBase extends ManagedApplication {

	/**
	 * One task per application object; an AsyncTask can execute only once, so init cannot be run
	 * again.
	 */
	private final InitTask initTask;
	private final LinkedList<Runnable> initCallbacks;
	private final LinkedList<Runnable> uiCallbacks;

	private SharedPreferences prefs;

	private boolean webAccessAllowed;

	private class InitTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return doInit(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onInitDone(result);
		}

		protected Void doInit(Void... params) {
			initInBackground();
			return null;
		}

		protected void onInitDone(Void result) {
			// onPostExecute runs on the main thread, so these callbacks run there too, before the
			// uiCallbacks queue.
			for (Runnable callback : initCallbacks) {
				callback.run();
			}
			initCallbacks.clear();
			ThreadUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					for (Runnable callback : uiCallbacks) {
						callback.run();
					}
					uiCallbacks.clear();
				}
			});
		}
	}

	public ReaderAppBase() {
		initTask = new InitTask();
		initCallbacks = new LinkedList<Runnable>();
		uiCallbacks = new LinkedList<Runnable>();
		prefs = null;
		webAccessAllowed = true;
	}

	protected abstract void initInBackground();

	public boolean isInitFinished() {
		// AsyncTask sets FINISHED only after onPostExecute returns, so this is still false while
		// the init callbacks run.
		return (initTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * Meant for the background init thread while the task runs, which the asserts check when
	 * enabled; queued callbacks run once initInBackground has returned.
	 */
	public void runAfterInit(Runnable callback) {
		assert initTask.getStatus() == AsyncTask.Status.RUNNING;
		assert !ThreadUtils.isMainThread();

		initCallbacks.add(callback);
	}

	/**
	 * Returns true when the runnable ran at once or was null, and false when it was posted to the
	 * main thread, where it runs then if init is done or waits in uiCallbacks.
	 */
	public boolean runWhenReady(final Runnable runnable) {
		if (runnable == null) {
			return true;
		}

		if (ThreadUtils.isMainThread() && isInitFinished()) {
			runnable.run();
			return true;
		}

		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (isInitFinished()) {
					runnable.run();
				} else {
					uiCallbacks.add(runnable);
				}
			}
		});
		return false;
	}

	/**
	 * Needs prefs, which onCreate sets. An empty stored language means no choice and gives null;
	 * language zh with country TW gives zh_TW.
	 */
	public Locale getUserLocale() {
		String languageCode = prefs.getString(
				"user_choosen_locale_language", "");
		String countryCode = prefs.getString(
				"user_choosen_locale_country", "");

		if (TextUtils.isEmpty(languageCode)) {
			return null;
		}

		return new Locale(languageCode, countryCode);
	}

	public boolean isWebAccessConfirmed() {
		return prefs.getBoolean("web_access_confirmed", false);
	}

	public static ReaderAppBase getInstance2() {
		return (ReaderAppBase) ManagedApplication.getInstance();
	}

	/** The paragraph audio, held while a video plays. */
	public ParaAudioPlayer getBackgroundPlayer() {
		return ParaAudioPlayer.getInstance();
	}

	/** The activity in front; it reports screen rotations. */
	public ManagedActivity getOrientationManager() {
		return getTopActivity();
	}

	/** The reading page that is open, or null. */
	public ReadingFeature getReadingController() {
		return getComponent(ReadingFeature.class);
	}

	/**
	 * 返回qzone的应用名称
	 */
	public String getAppName() {
		return "qanzonereader";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		prefs = getSharedPreferences("config", MODE_PRIVATE);
		// needsWebAccessConfirm returns false here, so webAccessAllowed stays true unless a
		// subclass overrides it.
		if (needsWebAccessConfirm()) {
			webAccessAllowed = isWebAccessConfirmed();
		} else {
			webAccessAllowed = true;
		}

		initLibraries();
		// Starts initInBackground on AsyncTask's background thread; onCreate returns without
		// waiting, which is why activities check isInitFinished.
		initTask.execute();
	}

	protected void initLibraries() {
		EventTracker.init(this);
	}

	/**
	 * Subclasses may override; returning true makes onCreate read webAccessAllowed from the stored
	 * web_access_confirmed flag.
	 */
	public boolean needsWebAccessConfirm() {
		return false;
	}

	public boolean isTestBuild() {
		return false;
	}
}
