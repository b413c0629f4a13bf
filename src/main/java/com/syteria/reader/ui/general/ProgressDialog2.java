/*
 * Builds a progress dialog from an inflated layout whose message text can be set. Window placement
 * depends on host mode: centered in host mode, otherwise pinned to the bottom at full screen width
 * with a custom window animation. Static show helpers build, configure and show it in one call.
 * dismiss only closes it while the app's top activity exists and is not finishing.
 */
package com.syteria.reader.ui.general;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.BaseDialog;
import com.syteria.reader.ReaderAppBase;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.util.CommonUtils;

public class ProgressDialog2 extends BaseDialog {
	private View progressView;

	public ProgressDialog2(Context context) {
		super(context, R.style.general__shared__common_dialog);
		progressView = LayoutInflater.from(context).inflate(
				R.layout.general__dk_progress_dialog_view, null);
		setContentView(progressView);
		Window window = getWindow();
		// The custom window animation is applied only outside host mode.
		if (!ReaderEnvironment.getInstance().isHostEnabled())
			window.setWindowAnimations(R.style.general__shared__spirt_dialog_animation);
		WindowManager.LayoutParams wl = window.getAttributes();
		if (ReaderEnvironment.getInstance().isHostEnabled()) {
			wl.gravity = Gravity.CENTER;
		} else {
			wl.gravity = Gravity.BOTTOM;
			wl.width = CommonUtils.getScreenWidth(context);
		}
		window.setAttributes(wl);
	}

	/**
	 * The shorter overloads pass false for indeterminate and cancelable and a null cancel
	 * listener.
	 */
	public static ProgressDialog2 show(Context context, CharSequence title,
			CharSequence message) {
		return show(context, title, message, false);
	}

	public static ProgressDialog2 show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	public static ProgressDialog2 show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog2 dialog = new ProgressDialog2(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		// cancelable controls both cancel by the back key and cancel by a touch outside the
		// window.
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setOnCancelListener(cancelListener);

		dialog.show();
		return dialog;
	}

	/**
	 * Looks up the message TextView in the inflated layout on each call.
	 */
	public void setMessage(CharSequence message) {
		TextView messageView = (TextView) progressView
				.findViewById(R.id.general__shared__dkprogress_dialog_view);
		messageView.setText(message);
	}

	@Override
	public void dismiss() {
		Activity currentActivity = ReaderAppBase.getInstance2()
				.getTopActivity();
		// With no top activity, or one that is finishing, the call is ignored and the dialog stays
		// as it is.
		if (currentActivity != null && !currentActivity.isFinishing()) {
			super.dismiss();
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

}
