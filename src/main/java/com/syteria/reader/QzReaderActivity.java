package com.syteria.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class QzReaderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The launching intent's action, data and extras ("bookPath": fillIn always merges extras)
		// go to the main activity. Then this activity closes.
		Intent mainIntent = new Intent(this,
				ReaderApp.getInstance3().getMainActivityClass());
		mainIntent.fillIn(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
		startActivity(mainIntent);

		finish();
	}
}
