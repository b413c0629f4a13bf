/*
 * A selection bar whose buttons depend on alignToStart. When it is false, line1 gets search, copy,
 * excerpt and note; when it is true, line1 gets only search and copy.
 */
package com.syteria.reader.ui.reading;

import android.view.View;

import com.syteria.core.app.ComponentHost;

class SimpleSelectionBarView extends SelectionBarView {

	public SimpleSelectionBarView(ComponentHost host, SelectionBarListener listener) {
		super(host, listener);
	}

	/**
	 * In each case both activate() branches add the same buttons, so its answer does not change
	 * the result.
	 */
	@Override
	public void resetContent(String content, boolean alignToStart) {
		super.resetContent(content, alignToStart);
		if (!alignToStart) {
			if (activate()) {
				line1.setVisibility(View.VISIBLE);
				line1.addView(searchButton);
				line1.addView(copyButton);
				line1.addView(excerptButton);
				line1.addView(noteButton);
			}
			else{
				line1.setVisibility(View.VISIBLE);
				line1.addView(searchButton);
				line1.addView(copyButton);
				line1.addView(excerptButton);
				line1.addView(noteButton);
	
			}
		} 
		else {
			if(activate()){
				line1.setVisibility(View.VISIBLE);
				line1.addView(searchButton);
				line1.addView(copyButton);
			} else{
				line1.setVisibility(View.VISIBLE);
				line1.addView(searchButton);
				line1.addView(copyButton);
			}
		
		}
	}
}
