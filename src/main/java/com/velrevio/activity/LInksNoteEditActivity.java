/*
 * Edits a note on the same layout and 300-character limit as LInksNoteActivity, but saves an
 * existing Bookmark itself instead of returning it. For a bookmark, saving sets the new text, runs
 * the application's "updateNoteAction" with it, and finishes without setting a result, so the
 * caller sees the default RESULT_CANCELED. Without a bookmark, saving returns RESULT_OK with the
 * "note" text. The return button gives result code 11 in both modes.
 */
package com.velrevio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.ui.android.R;

public class LInksNoteEditActivity extends Activity {
	private EditText contentEdit = null;
	int maxLength = 300;
	Bookmark noteBean;
	TextView noteText, lengthText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.links_note);
		contentEdit = ((EditText) findViewById(R.id.et_content));
		noteText = ((TextView) findViewById(R.id.note_text));
		lengthText = ((TextView) findViewById(R.id.tv_length));
		noteBean = (Bookmark) getIntent().getSerializableExtra("notebean");
		if (noteBean != null) {
			noteText.setText(noteBean.getOriginalText());
			contentEdit.setText(noteBean.getText());
		} else {// 新增笔记
			String text = getIntent().getStringExtra("text");
			noteText.setText(text);
		}

		// Comes after the note text is set, so the counter opens at the saved length.
		setupLengthFilter();
	}

	public static void startEdit(android.app.Activity activity, Bookmark note,
			int requestCode) {
		Intent intent = new Intent(activity, LInksNoteEditActivity.class);
		intent.putExtra("notebean", note);
		activity.startActivityForResult(intent, requestCode);
	}

	private void setupLengthFilter() {
		InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(
				this.maxLength);
		contentEdit.setFilters(new InputFilter[] { lengthFilter });
		final TextView length = (TextView) this.findViewById(R.id.tv_length);
		length.setText(contentEdit.length() + "/" + maxLength);
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				length.setText(s.length() + "/" + maxLength);
			}
		});
	}

	public void menuClick(View v) {
		int id = v.getId();
		if (id == R.id.fl_return) {
			// 11 marks leaving without saving, distinct from RESULT_OK.
			setResult(11);
			finish();
		} else if (id == R.id.img_dl) {// 保存笔记
			if (noteBean != null) {
				noteBean.setText(contentEdit.getText().toString());
				// The Bookmark object itself is passed to the action, so whatever handles
				// "updateNoteAction" sees the text set just above.
				ZLApplication.Instance().runAction("updateNoteAction",
						noteBean);
			} else {// 新增笔记: the reader stores it, as for LInksNoteActivity
				setResult(Activity.RESULT_OK, new Intent().putExtra("note",
						contentEdit.getText().toString()));
			}
			finish();
		}
	}

}
