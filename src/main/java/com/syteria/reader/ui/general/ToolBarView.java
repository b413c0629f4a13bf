/*
 * Puts a horizontal row of tool views inside a sideways scroller, with two arrow images laid over
 * the left and right ends of the frame. The arrows are recomputed on every scroll change, on every
 * layout of the frame and after each added tool. Each check compares the row's width with the
 * scroller's width and scroll position. Tool padding is remembered, so tools added later get the
 * same padding as those already present.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of tools that scrolls sideways when it is wider than the bar; arrows at the ends show
 * that there are more tools on that side.
 */
public class ToolBarView extends FrameLayout {
	private final HorizontalScrollView scroller;
	private final LinearLayout tools;
	private final ImageView leftArrow;
	private final ImageView rightArrow;
	private final int[] toolPadding = new int[4];

	public ToolBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Subclassed only to hear about scroll changes.
		scroller = new HorizontalScrollView(context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				updateArrows();
			}
		};
		scroller.setHorizontalScrollBarEnabled(false);
		tools = new LinearLayout(context);
		tools.setOrientation(LinearLayout.HORIZONTAL);
		tools.setGravity(Gravity.CENTER_VERTICAL);
		// A WRAP_CONTENT width lets the row grow wider than the scroller, which is what makes it
		// scroll.
		scroller.addView(tools, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
		leftArrow = new ImageView(context);
		rightArrow = new ImageView(context);
		// Added after the scroller, so the arrows draw on top of it at the frame's edges.
		addView(leftArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		addView(rightArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		// Hidden until updateArrows finds something to scroll.
		leftArrow.setVisibility(View.INVISIBLE);
		rightArrow.setVisibility(View.INVISIBLE);
	}

	public void addTool(View tool) {
		// Uses the last setToolPadding values, which are all zero until that is called.
		tool.setPadding(toolPadding[0], toolPadding[1], toolPadding[2], toolPadding[3]);
		tools.addView(tool);
		// The row's width does not include the new tool until a layout pass, so the check is
		// posted instead of run now.
		post(new Runnable() {
			@Override
			public void run() {
				updateArrows();
			}
		});
	}

	public View getTool(int index) {
		return tools.getChildAt(index);
	}

	public int getToolCount() {
		return tools.getChildCount();
	}

	public void setToolPadding(int left, int top, int right, int bottom) {
		// Indexes 0 to 3 hold left, top, right and bottom, the order addTool reads them back in.
		toolPadding[0] = left;
		toolPadding[1] = top;
		toolPadding[2] = right;
		toolPadding[3] = bottom;
		for (int i = 0; i < tools.getChildCount(); i++) {
			tools.getChildAt(i).setPadding(left, top, right, bottom);
		}
	}

	/** Space between the bar's edges and its tools. */
	public void setMargins(int left, int top, int right, int bottom) {
		// The scroller was added with FrameLayout params, so this cast holds.
		LayoutParams lp = (LayoutParams) scroller.getLayoutParams();
		lp.setMargins(left, top, right, bottom);
		scroller.setLayoutParams(lp);
	}

	public void setScrollLeftResource(int resId) {
		leftArrow.setImageResource(resId);
	}

	public void setScrollRightResource(int resId) {
		rightArrow.setImageResource(resId);
	}

	private void updateArrows() {
		// Example: a 500px row in a 300px scroller gives a range of 200. At scrollX 0 only the
		// right arrow shows, at 200 only the left, and in between both. A row no wider than the
		// scroller hides both arrows.
		int range = tools.getWidth() - scroller.getWidth();
		leftArrow.setVisibility(range > 0 && scroller.getScrollX() > 0 ? View.VISIBLE : View.INVISIBLE);
		rightArrow.setVisibility(range > 0 && scroller.getScrollX() < range ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Sizes are only known after layout, so the arrows are checked again here.
		super.onLayout(changed, left, top, right, bottom);
		updateArrows();
	}
}
