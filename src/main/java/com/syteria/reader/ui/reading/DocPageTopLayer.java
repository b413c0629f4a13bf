/*
 * Draws a battery icon and the clock over the page's bottom margin, above this layer's children.
 * Receivers registered on attach update the level and the time, and each update invalidates the
 * view to redraw it. The receivers are unregistered on detach. draw skips the status when
 * setShowStatus turned it off, when the document settings hide it, or when the bottom padding is
 * smaller than the status text size. setShowStatus does not invalidate, so a change appears on the
 * next redraw.
 */
package com.syteria.reader.ui.reading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.ui.general.LabelDrawable;

public class DocPageTopLayer extends FrameLayout {
	private final ReadingController2 page;
	private final BatteryDrawable batteryIcon;
	private final LabelDrawable timeText;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// Reads 0 when the intent carries no level extra.
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				onBatteryLevel(level);
			}
		}
	};

	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshTime(getSystemTime());
		}
	};

	private boolean statusVisible = true;

	public DocPageTopLayer(Context context, ReadingController2 page) {
		super(context);
		this.page = page;
		this.batteryIcon = new BatteryDrawable(getContext());
		this.timeText = new LabelDrawable(getContext());
		timeText.getPaint().setSubpixelText(true);
		timeText.getPaint().setTextSize(DensityUtil.dip2px(getContext(), 14));
		timeText.getPaint().setAntiAlias(true);
		timeText.setGravity(Gravity.LEFT | Gravity.TOP);

		Typeface typeface = ReaderEnvironment.getInstance().getTertiaryTypeface();
		timeText.getPaint().setTypeface(typeface);

		// A ViewGroup skips its own draw by default, and this flag makes the overridden draw run.
		setWillNotDraw(false);
		setDrawingCacheEnabled(false);
		setAnimationCacheEnabled(false);
	}

	public void setStatusColor(int color) {
		timeText.getPaint().setColor(color);
		batteryIcon.setIconColor(color);
		invalidate();
	}

	public void setShowStatus(boolean show) {
		statusVisible = show;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pairs with the registrations in onAttachedToWindow, which happen on every attach.
		getContext().unregisterReceiver(batteryReceiver);
		getContext().unregisterReceiver(timeTickReceiver);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Battery changes are sticky broadcasts, so the receiver gets the current level right
		// after it registers.
		getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		getContext().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		// TIME_TICK fires only once a minute, so the clock is set at once instead of waiting for
		// the first tick.
		refreshTime(getSystemTime());
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (!statusVisible) {
			return;
		}

		if (page != null && page.getDocument() != null) {
			Document doc = page.getDocument();
			if (!doc.getSettings().showStatus) {
				return;
			}

			// No room for the status line in the bottom margin
			if (doc.getCurrentLocation().getPaddingRect().bottom < doc.getSettings().statusTextSize) {
				return;
			}

			final Rect margins = page.getDocument().getCurrentLocation().getPaddingRect();

			// The icon sits at the left margin and spans from 1dp above the bottom margin down to
			// the bottom padding. With a height of 1000, no padding, a margin of 40 and 1dp = 2px,
			// it spans 958 to 1000.
			final Rect battery = new Rect(getPaddingLeft() + margins.left, getHeight() - getPaddingBottom() - margins.bottom
					- DensityUtil.dip2px(getContext(), 1), getPaddingLeft() + margins.left + batteryIcon.getIntrinsicWidth(),
					getHeight() - getPaddingBottom());

			// The time label starts 8dp right of the icon, runs to the right margin, and shares
			// the bottom band without the extra 1dp.
			final Rect time = new Rect(battery.right + DensityUtil.dip2px(getContext(), 8), getHeight() - getPaddingBottom()
					- margins.bottom, getWidth() - getPaddingRight() - margins.right, getHeight() - getPaddingBottom());
			batteryIcon.setBounds(battery);
			batteryIcon.draw(canvas);

			timeText.setBounds(time);
			timeText.draw(canvas);
		}
	}

	protected void refreshTime(String time) {
		// Sets the label from a fresh reading of the clock, then invalidates so draw shows it.
		timeText.setText(getSystemTime());
		invalidate();
	}

	protected void onBatteryLevel(int level) {
		batteryIcon.setBatteryLevel(level);
		invalidate();
	}

	private String getSystemTime() {
		// "kk" gives hours 1-24, and "hh" gives hours 1-12 with no am/pm marker.
		return (DateFormat.is24HourFormat(getContext())) ? (String) DateFormat.format("kk:mm",
				System.currentTimeMillis()) : (String) DateFormat.format("hh:mm", System.currentTimeMillis());
	}
}
