/*
 * Shows a percentage ring with a number and unit text, sized from the bounds given to setup. setup
 * must run before refresh, since it inflates the layout and finds ringView; setPercent only stores
 * the value, and refresh passes it to the ring.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.reader.ui.reading.exam.base.ColorfulRingProgressView;

/** 圆环百分比 */
public class QzEduTestReportCircularView extends FrameLayout
{
	private ColorfulRingProgressView ringView;
	public TextView percentText;
	public TextView unitText;
	private Context context;

	public float ratio;
	public float angle;
	private int percent;
	public int totalCount;
	public int correctCount;

	public QzEduTestReportCircularView(Context context)
	{
		super(context);
		this.context = context;
	}

	public void setup(Rect bounds, int correctCount, int totalCount, float ratio)
	{
		this.correctCount = correctCount;
		this.totalCount = totalCount;
		this.ratio = ratio;
		measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bounds.height(),
			MeasureSpec.EXACTLY));
		// Measures and lays itself out to the bounds directly, so getMeasuredWidth is ready for
		// the inflated root.
		layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

		FrameLayout mRootView = (FrameLayout) inflate(getContext(), R.layout.exam_layout_circle_progress_view, null);
		addView(mRootView);
		mRootView.setX(0);
		mRootView.setY(0);
		mRootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		mRootView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
			getMeasuredHeight(), MeasureSpec.EXACTLY));
		ringView = (ColorfulRingProgressView) mRootView.findViewById(R.id.crpv);
		percentText = (TextView) mRootView.findViewById(R.id.tvPercent);
		unitText = (TextView) mRootView.findViewById(R.id.tvUnit);
		unitText.setBackgroundColor(Color.TRANSPARENT);
		percentText.setBackgroundColor(Color.TRANSPARENT);
		// Sizes scale with width by integer division: width 330 gives stroke 30, percent text
		// 110px and unit text 33px.
		int strokeWidth = bounds.width() / 11;
		ringView.setStrokeWidth(strokeWidth);
		percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bounds.width() / 3);
		unitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bounds.width() / 10);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void setPercent(int percent)
	{
		this.percent = percent;
	}

	public int getPercent()
	{
		return percent;
	}

	/** 刷新界面 */
	public void refresh()
	{
		// Pushes the value last stored by setPercent.
		ringView.setPercent(percent);
	}
}
