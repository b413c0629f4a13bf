/*
 * Builds a titleless dialog whose view is a white vertical column holding a hidden message, a
 * content frame and a right-aligned row of buttons. setContentView is redirected into the content
 * frame, so a caller's view lands between the message and the buttons instead of replacing the
 * column. Each added button gets a fresh view id and reports it to onButtonClick, which dismisses
 * the dialog by default; subclasses override it to act on the id that addButton returned.
 */
package com.syteria.reader.ui.general;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syteria.core.ui.DensityUtil;

/**
 * A dialog with a message, an optional content view and a row of buttons; a button click is
 * reported to onButtonClick with the id addButton returned.
 */
public class DialogBase extends Dialog {
	private final LinearLayout root;
	private final TextView messageView;
	private final FrameLayout contentFrame;
	private final LinearLayout buttonBar;

	public DialogBase(Context context) {
		super(context);
		// Requested before any content is set, because Android rejects window features once the
		// content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int padding = DensityUtil.dip2px(context, 16);
		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		// The bottom padding is half the rest: 8 dp under the buttons against 16 dp elsewhere.
		root.setPadding(padding, padding, padding, padding / 2);
		messageView = new TextView(context);
		messageView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		messageView.setTextSize(16);
		messageView.setVisibility(View.GONE);
		contentFrame = new FrameLayout(context);
		buttonBar = new LinearLayout(context);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setGravity(Gravity.RIGHT);
		root.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Goes through the superclass, because setContentView here only fills the content frame.
		super.setContentView(root);
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
	}

	/** Puts a view between the message and the buttons. */
	@Override
	public void setContentView(View view) {
		// Holds one content view at a time; the previous one is removed.
		contentFrame.removeAllViews();
		contentFrame.addView(view);
	}

	/** Adds a button at the end of the row and returns its id. */
	protected int addButton(String text) {
		final Button button = new Button(getContext());
		button.setText(text);
		// A fresh id each time lets onButtonClick tell buttons apart even when they share their
		// text.
		final int id = View.generateViewId();
		button.setId(id);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClick(id);
			}
		});
		buttonBar.addView(button);
		return id;
	}

	protected void onButtonClick(int buttonId) {
		dismiss();
	}
}
