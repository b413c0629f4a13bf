// Stand-in for the org.geometerplus reader engine (not available): tells of a book the sync server
// has and this device lacks, with the address it can be fetched from.
package org.geometerplus.android.fbreader.sync;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MissingBookActivity extends Activity {
	public static String notificationTitle() {
		return "书籍不在本机";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("fbreader.downloader.book.title") + "\n" + getIntent().getData());
		setContentView(text);
	}
}
