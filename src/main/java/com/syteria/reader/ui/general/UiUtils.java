/*
 * Static UI helpers layered on DensityUtil. They draw one line of ellipsized, gravity-placed text,
 * show and hide the soft keyboard, turn timestamps into relative or dated labels, and swap a
 * view's background while keeping its padding. getTimeAgo relies on formatDuration for its
 * relative text.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class UiUtils extends DensityUtil
{
	public static void drawEllipsizedText(Canvas canvas, String text, RectF bounds, int gravity, Paint paint)
	{
		// The caller's alignment is saved and restored at the end, since the positions here assume
		// left alignment.
		Align oldAlign = paint.getTextAlign();
		paint.setTextAlign(Align.LEFT);
		// breakText reports how many characters fit the width. If not all fit, one more is dropped
		// and "..." appended until the result fits. For example, if 6 of 10 characters fit, it
		// tries the first 5 plus "...", then 4 plus "...", and so on; reaching 0 draws nothing.
		int count = paint.breakText(text, true, bounds.width(), null);
		while (count < text.length())
		{
			if (--count <= 0)
			{
				text = ""; // don't display anything if it's too narrow
				break;
			}

			String s = text.substring(0, count) + "...";
			if (Float.compare(paint.measureText(s), bounds.width()) <= 0)
			{
				text = s;
				break;
			}
		}

		Rect contentBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), contentBounds);

		// draw text
		float x = bounds.left;
		// Horizontal placement uses the measured glyph bounds, so centering is based on the
		// visible ink width.
		if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
			x = bounds.left + (bounds.width() - contentBounds.width()) / 2;
		else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
			x = bounds.right - contentBounds.width();

		float y = bounds.top;
		// Vertical centering treats the text size as the line height.
		if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
			y = bounds.top + (bounds.height() - paint.getTextSize()) / 2;
		else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
			y = bounds.bottom - paint.getTextSize();

		// contentBounds.top is negative above the baseline, so subtracting it turns y from the top
		// of the ink into a baseline position.
		canvas.drawText(text, x, y - contentBounds.top, paint);
		paint.setTextAlign(oldAlign);
	}

	public static void showKeyboard(Context context, EditText edit)
	{
		if (context == null || edit == null)
			return;

		// Focus is requested first so the keyboard attaches to this field.
		edit.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(edit, 0);
	}

	public static void hideKeyboard(Context context, View view)
	{
		if (context == null || view == null)
			return;

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks to hide only while an input method is active; HIDE_NOT_ALWAYS leaves alone a
		// keyboard the user opened explicitly.
		if (imm.isActive())
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static String getTimeAgo(Context context, final long time)
	{
		return getTimeAgo(context, time, true);
	}

	public static String getTimeAgo(Context context, final long time, boolean withinDays)
	{
		final Date now = new Date();
		final Date date = new Date(time);

		String timeAgo = "";
		if (withinDays)
		{
			final long delta = now.getTime() - date.getTime();
			// Under a minute, including future times with a negative delta, gives the
			// within-one-minute text. Under three days gives a relative text. Otherwise timeAgo
			// stays empty and the date is used.
			if (delta < DateUtils.MINUTE_IN_MILLIS)
				timeAgo = context.getString(R.string.general__shared__within_1minutes);
			else if (delta < 3 * DateUtils.DAY_IN_MILLIS)
				timeAgo = context.getString(R.string.general__shared__before_s, formatDuration(context, delta));
		}

		if (TextUtils.isEmpty(timeAgo))
		{
			SimpleDateFormat dateFormat;
			// The same year gives month-day; otherwise the year is included.
			if (now.getYear() == date.getYear())
				dateFormat = new SimpleDateFormat("MM-dd");
			else
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			timeAgo = dateFormat.format(date);
		}

		return timeAgo;
	}

	/**
	 * Returns only the largest whole unit: 90 minutes gives 1 hour and 2.5 days gives 2 days.
	 * Under a minute falls back to the within-one-minute text.
	 */
	public static String formatDuration(Context context, long duration)
	{
		long days = duration / DateUtils.DAY_IN_MILLIS;
		if (days > 0)
			return context.getString(R.string.general__shared__d_days, (int) days);

		long hours = duration / DateUtils.HOUR_IN_MILLIS;
		if (hours > 0)
			return context.getString(R.string.general__shared__d_hours, (int) hours);

		long minutes = duration / DateUtils.MINUTE_IN_MILLIS;
		if (minutes > 0)
			return context.getString(R.string.general__shared__d_minutes, (int) minutes);

		return context.getString(R.string.general__shared__within_1minutes);
	}
	
	public static void setBackgroundKeepPadding(View view, int resid)
	{
		// The padding is saved because setting a background resource can replace it with the
		// background's own padding.
		Rect padding = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
		view.setBackgroundResource(resid);
		view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
	}
}
