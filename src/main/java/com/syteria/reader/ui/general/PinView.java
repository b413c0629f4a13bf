package com.syteria.reader.ui.general;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text that keeps between a least and a most number of lines, cut with an ellipsis beyond.
 */
public class PinView extends TextView {
	public PinView(Context context) {
		this(context, null);
	}

	public PinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setLineRange(int minLines, int maxLines) {
		setMinLines(minLines);
		setMaxLines(maxLines);
	}
}
