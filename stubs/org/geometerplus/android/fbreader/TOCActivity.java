// Stand-in for the org.geometerplus reader engine (not available): the table of contents as a
// list; choosing a chapter keeps the current place for jumping back and goes to the chapter.
package org.geometerplus.android.fbreader;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.FixedTextPosition;

public class TOCActivity extends ListActivity {
	private final List<TocTree> entries = new ArrayList<TocTree>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> titles = new ArrayList<String>();
		for (TocTree t : ((FBReaderApp) ZLApplication.Instance()).bookModel.TOCTree) {
			if (t.getReference() != null) {
				entries.add(t);
				titles.add(t.getText());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		app.rememberPosition(new FixedTextPosition(app.getTextView().getStartCursor()));
		app.getTextView().gotoPosition(entries.get(position).getReference().ParagraphIndex, 0, 0);
		app.storePosition();
		finish();
	}
}
