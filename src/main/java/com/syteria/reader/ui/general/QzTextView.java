package com.syteria.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syteria.kernel.QzUtils;

/**
 * A text view for book text: it can show simplified text as traditional characters, and draw from
 * a cached bitmap of itself.
 */
public class QzTextView extends TextView {
	private boolean chsToCht = false;
	private CharSequence source;

	public QzTextView(Context context) {
		this(context, null);
	}

	public QzTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the text as traditional Chinese characters while set. */
	public void setChsToChtChars(boolean enabled) {
		if (chsToCht != enabled) {
			chsToCht = enabled;
			setText(source == null ? getText() : source);
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		source = text == null ? "" : text;
		CharSequence shown = chsToCht && source.length() > 0 ? QzUtils.chs2chtText(source.toString()) : source;
		super.setText(shown, type);
	}

	public void setUseBitmapCache(boolean enabled) {
		setDrawingCacheEnabled(enabled);
	}

	/** Draws only the part of the text that shows; the framework's text layout already does. */
	public void setUsePartialDraw(boolean enabled) {
	}
}
