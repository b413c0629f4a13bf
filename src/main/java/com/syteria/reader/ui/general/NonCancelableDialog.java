/*
 * ActionDialog that calls setCancelable(false) in its constructor.
 */
package com.syteria.reader.ui.general;

import android.content.Context;

public class NonCancelableDialog extends ActionDialog {

	public NonCancelableDialog(Context context) {
		super(context);
		setCancelable(false);
	}

}
