/*
 * Finds and shows matches in the open book. search scans each paragraph of the reader's text model
 * with indexOf and records one TextPosition per match in found, adding a matching row to the
 * adapter in the same order. A tapped row's index picks its position, and open moves the reader's
 * view there. searchedText, set by the last search, gives the length of the selection.
 */
package com.velrevio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.model.TextModel;
import org.geometerplus.zlibrary.text.view.FixedTextPosition;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.ui.android.R;

/**
 * Full-text search in the open book. It starts with the text handed in the "text" extra, lists
 * every place the text occurs with its chapter, and a chosen place is shown selected in the reader.
 */
public class TextSearchActivity extends Activity {
	/**
	 * Row n of results opens found.get(n); the "not found" row has no entry here.
	 */
	private final List<TextPosition> found = new ArrayList<TextPosition>();
	private EditText searchText;
	private ArrayAdapter<String> results;
	/**
	 * Must be the text that filled found, since open selects this many characters from each match.
	 */
	private String searchedText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_text_search);
		searchText = (EditText) findViewById(R.id.fb_search_text);
		ListView list = (ListView) findViewById(R.id.fb_search_results);
		results = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(results);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// found is empty when only the "not found" row is listed, so tapping that row does
				// nothing.
				open(position < found.size() ? found.get(position) : null);
			}
		});
		findViewById(R.id.fb_search_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(searchText.getText().toString().trim());
			}
		});
		String text = getIntent().getStringExtra("text");
		if (text != null && text.trim().length() > 0) {
			searchText.setText(text.trim());
			search(text.trim());
		}
	}

	private void search(String text) {
		found.clear();
		results.clear();
		searchedText = text;
		// An empty query leaves both lists cleared without reading the model.
		if (text.length() == 0) {
			return;
		}
		FBReaderApp reader = (FBReaderApp) ZLApplication.Instance();
		TextModel model = reader.bookModel.getTextModel();
		for (int p = 0; p < model.getParagraphsNumber(); p++) {
			String paragraph = model.getParagraph(p);
			// Each next search starts past the match, so matches never overlap: "aa" in "aaaa"
			// gives offsets 0 and 2.
			for (int i = paragraph.indexOf(text); i >= 0; i = paragraph.indexOf(text, i + text.length())) {
				found.add(new TextPosition(p, i, 0));
				TocTree chapter = reader.chapterOf(p);
				// Up to 10 characters before and 20 after, clamped to the paragraph: i=5, length
				// 3, paragraph of 15 gives substring(0, 15).
				String snippet = paragraph.substring(Math.max(0, i - 10), Math.min(paragraph.length(), i + text.length() + 20));
				results.add((chapter != null ? chapter.getText() + "：" : "") + snippet);
			}
		}
		if (found.isEmpty()) {
			results.add("没有找到“" + text + "”");
		}
	}

	private void open(TextPosition position) {
		if (position == null) {
			return;
		}
		FBReaderApp reader = (FBReaderApp) ZLApplication.Instance();
		// The page start is remembered before jumping away.
		reader.rememberPosition(new FixedTextPosition(reader.getTextView().getStartCursor()));
		reader.getTextView().gotoPosition(position);
		// Ends in the same paragraph, the search offset plus the query's length further on.
		reader.getTextView().select(position, new TextPosition(position.getParagraphIndex(),
				position.getElementIndex() + searchedText.length(), 0));
		reader.storePosition();
		finish();
	}
}
