package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syteria.reader.ReaderEnvironment;

/**
 * A one-line label in the reader's typeface. In NUM mode it shows digits in a fixed-width face so
 * a changing number does not jump around.
 */
public class QzLabelView extends TextView {
	public enum ContentMode {
		DEFAULT, NUM
	}

	private ContentMode contentMode = ContentMode.DEFAULT;

	public QzLabelView(Context context) {
		this(context, null);
	}

	public QzLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		applyTypeface();
	}

	public void setContentMode(ContentMode mode) {
		contentMode = mode;
		applyTypeface();
	}

	private void applyTypeface() {
		Typeface face = contentMode == ContentMode.NUM ? Typeface.MONOSPACE : readerTypeface();
		setTypeface(face);
	}

	private static Typeface readerTypeface() {
		try {
			Typeface face = ReaderEnvironment.getInstance().getPrimaryTypeface();
			return face != null ? face : Typeface.DEFAULT;
		} catch (RuntimeException e) {
			return Typeface.DEFAULT;
		}
	}
}
