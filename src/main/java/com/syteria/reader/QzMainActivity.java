/*
 * Main activity that applies the UI locale, installs a MainPresenter as its root page, and hands
 * some work off once the application's background init is done. On pause it starts
 * DownloadService. For five recognized intent actions it finishes and starts the incoming intent
 * again. Both steps are skipped while ReaderApp reports init as unfinished.
 */
package com.syteria.reader;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.syteria.core.app.ManagedActivity;
import com.syteria.reader.common.download.DownloadService;

import java.util.Locale;

public class QzMainActivity extends ManagedActivity {

	private MainPresenter presenter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the resources already carry the chosen locale when the
		// base class starts.
		configureLocale();
		presenter = new MainPresenter(this);
		setRootPage(presenter);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		presenter = null;

		setContentView(new FrameLayout(this));
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (!ReaderApp.getInstance3().isInitFinished()) {
			return;
		}

		startDownloadService();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		if (!ReaderApp.getInstance3().isInitFinished()) {
			return;
		}

		// For these five actions the activity finishes and passes the intent on unchanged to
		// startActivity, rather than handling it in this instance.
		if (TextUtils.equals(Intent.ACTION_VIEW, intent.getAction())
				|| TextUtils.equals("com.syteria.reader.actions.SHOW_PROMPT",
						intent.getAction())
				|| TextUtils.equals("com.syteria.reader.actions.OPEN_BOOK",
						intent.getAction())
				|| TextUtils.equals("com.syteria.reader.actions.SHOW_STORE",
						intent.getAction())
				|| TextUtils.equals("com.syteria.reader.actions.OPEN_REPLY_MESSAGES",
						intent.getAction())) {
			finish();
			startActivity(intent);
		}
	}

	// ///////////////////////////////////////////////////
	// for locale
	// ///////////////////////////////////////////////////

	private void configureLocale() {
		// A locale the user saved in preferences wins; only when none is stored does the system
		// language decide.
		Locale locale = ReaderAppBase.getInstance2().getUserLocale();
		if (locale == null) {
			// use system default locale
			if (Locale.getDefault().getLanguage()
					.equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
				// Example: zh_CN and zh_TW keep the system locale, zh_HK falls back to zh_CN,
				// en_US becomes plain English and fr_FR becomes zh_CN.
				if (Locale.getDefault().getCountry()
						.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.getCountry())
						|| Locale.getDefault().getCountry()
								.equalsIgnoreCase(Locale.TRADITIONAL_CHINESE
										.getCountry())) {
					locale = Locale.getDefault();
				} else {
					locale = Locale.SIMPLIFIED_CHINESE;
				}
			} else {
				if (Locale.getDefault().getLanguage()
						.equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
					locale = Locale.ENGLISH;
				} else {
					locale = Locale.SIMPLIFIED_CHINESE;
				}
			}
		}

		Locale.setDefault(locale);
		Configuration config = this.getResources().getConfiguration();
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		config.locale = locale;
		// Rewrites the app's Resources configuration so that strings and layouts load in the
		// chosen locale.
		this.getResources().updateConfiguration(config, dm);
	}

	// ///////////////////////////////////////////////////
	// for download service
	// ///////////////////////////////////////////////////

	private void startDownloadService() {
		Intent serviceIntent = new Intent(this, DownloadService.class);
		startService(serviceIntent);
	}

}
