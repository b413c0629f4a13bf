/*
 * A light grey row for the cloze option list, holding a single TextView that is created on demand.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class QzEduTestClozeCell extends FrameLayout {

	public TextView textView;
	
	public QzEduTestClozeCell(Context context) {
		super(context);
		
		this.setBackgroundColor(Color.parseColor("#f9f9f9"));
	}
	
	/**
	 * Creates the text view only on the first call, so calling it again on a recycled cell adds
	 * nothing; the view fills the cell with bottom gravity.
	 */
	public void ensureTextView(){
		if(textView == null){
			textView = new TextView(getContext());
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.MATCH_PARENT, 
					Gravity.BOTTOM);
			textView.setLayoutParams(layoutParams);
			this.addView(textView);
		}
	}
}
