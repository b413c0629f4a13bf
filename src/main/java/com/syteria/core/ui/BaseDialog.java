package com.syteria.core.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * The reader's plain dialog, in a theme.
 */
public class BaseDialog extends Dialog {
	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}
}
