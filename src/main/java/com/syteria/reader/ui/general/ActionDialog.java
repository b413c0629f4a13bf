/*
 * Dialog with a confirm button and a cancel button, both added through addButton, whose clicks go
 * to a single ButtonListener. Confirm calls onConfirm and then dismisses; the cancel button and
 * any other call to cancel run the base cancel first and then onCancel.
 */
package com.syteria.reader.ui.general;

import android.content.Context;

public class ActionDialog extends DialogBase {

	public interface ButtonListener {
		void onConfirm();

		void onCancel();
	}

	private int positiveButtonId;

	private int negativeButtonId;

	private ButtonListener listener;

	public ActionDialog(Context context) {
		super(context);
	}

	public void setPositiveButton(String text) {
		positiveButtonId = addButton(text);
	}

	public void setNegativeButton(String text) {
		negativeButtonId = addButton(text);
	}

	public void setListener(ButtonListener listener) {
		this.listener = listener;
	}

	protected void notifyConfirmed() {
		if (listener != null) {
			listener.onConfirm();
		}
	}

	protected void notifyCancelled() {
		if (listener != null) {
			listener.onCancel();
		}
	}

	@Override
	protected void onButtonClick(int buttonId) {
		if (buttonId == positiveButtonId) {
			notifyConfirmed();
			// Dismissing rather than cancelling keeps onCancel from firing after onConfirm.
			dismiss();
		} else if (buttonId == negativeButtonId) {
			cancel();
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		notifyCancelled();
	}
}
