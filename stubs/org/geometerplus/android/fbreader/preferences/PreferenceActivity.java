// Stand-in for the org.geometerplus reader engine (not available): the reader's settings, here the
// page colour preset; choosing one sets it and returns.
package org.geometerplus.android.fbreader.preferences;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;

public class PreferenceActivity extends ListActivity {
	public static final String SCREEN = "screen";
	private static final String[] PRESETS = { "day", "night" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In this stub the screen extra only sets the title and the one setting is a day or night
		// preset, while the engine's settings activity has many setting screens and opens the one
		// the extra names.
		setTitle(getIntent().hasExtra(SCREEN) ? getIntent().getStringExtra(SCREEN) : "preferences");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, new String[] { "日间", "夜间" }));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setItemChecked("night".equals(((ReaderApp) ZLApplication.Instance()).presets.currentName.getValue()) ? 1 : 0, true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		((ReaderApp) ZLApplication.Instance()).presets.currentName.setValue(PRESETS[position]);
		setResult(RESULT_OK);
		finish();
	}
}
