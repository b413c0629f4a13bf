/*
 * Builds the popup shown for an existing annotation. It starts from the base selection bar and
 * adds a layout with an eraser and four color buttons to the top panel. Each click logs a
 * "V2_READING_POPMENU" event and then calls the matching AnnotationEditListener method.
 * selectColor highlights one color button, and resetContent refills line1 with the search, copy
 * and note buttons.
 */
package com.syteria.reader.ui.reading;

import android.view.LayoutInflater;
import android.view.View;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.reader.EventTracker;

public class AnnotationEditView extends SelectionBarView {

	public interface AnnotationEditListener extends SelectionBarListener {
		public void onDelete();
		public void onColor1();
		public void onColor2();
		public void onColor3();
		public void onColor4();
	}
	
	/**
	 * Keeps the listener under its extended type; the base class stores it only as
	 * SelectionBarListener, which cannot reach onDelete or the color callbacks.
	 */
	private final AnnotationEditListener listener2;
	private final View colorButton1;
	private final View colorButton2;
	private final View colorButton3;
	private final View colorButton4;
	
	public AnnotationEditView(ComponentHost host, AnnotationEditListener listener) {
		super(host, listener);
		listener2 = listener;
		
		// inflate our content
		LayoutInflater.from(getContext2()).inflate(
				R.layout.reading__annotation_edit_view, topPanel);

        // The color views are looked up after the inflate call above, because findView has to see
        // the layout already attached to topPanel.
        colorButton1 = findView(R.id.reading__annotation_edit_view__color1);
        colorButton2 = findView(R.id.reading__annotation_edit_view__color2);
        colorButton3 = findView(R.id.reading__annotation_edit_view__color3);
        colorButton4 = findView(R.id.reading__annotation_edit_view__color4);
        
		View delBtn = findView(R.id.reading__annotation_edit_view__eraser);
		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
	            EventTracker.getInstance().logEventWithValue("V2_READING_POPMENU", "Delete");
				listener2.onDelete();
            }
		});

        colorButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().logEventWithValue("V2_READING_POPMENU", "Color");
                listener2.onColor1();
            }
		});

        colorButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().logEventWithValue("V2_READING_POPMENU", "Color");
                listener2.onColor2();
            }
        });

        colorButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().logEventWithValue("V2_READING_POPMENU", "Color");
                listener2.onColor3();
            }
		});

        colorButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().logEventWithValue("V2_READING_POPMENU", "Color");
                listener2.onColor4();
            }
		});
    }

	/**
	 * Clears all four buttons first, so at most one stays selected; index 0 to 3 selects that
	 * button (index 2 selects colorButton3), and any other index leaves all four unselected.
	 */
	public void selectColor(int index) {
		colorButton1.setSelected(false);
		colorButton2.setSelected(false);
		colorButton3.setSelected(false);
		colorButton4.setSelected(false);
		switch (index) {
		case 0:
			colorButton1.setSelected(true);
			break;
		case 1:
			colorButton2.setSelected(true);
			break;
		case 2:
			colorButton3.setSelected(true);
			break;
		case 3:
			colorButton4.setSelected(true);
			break;
		}
	}

	/**
	 * super.resetContent empties line1 first, so re-adding the shared buttons does not fail on
	 * views that already have a parent. Both branches of activate() give the same result: line1 is
	 * visible with search, copy and note, in that order.
	 */
	@Override
	public void resetContent(String content, boolean alignToStart) {
		super.resetContent(content, alignToStart);
		if (activate()) {
			line1.setVisibility(View.VISIBLE);
			line1.addView(searchButton);
			line1.addView(copyButton);
			line1.addView(noteButton);
		} 
		else{
			line1.setVisibility(View.VISIBLE);
			line1.addView(searchButton);
			line1.addView(copyButton);
			line1.addView(noteButton);
		}
	}
}
