/*
 * Draws a row of dot bitmaps that shows progress as either an index set directly or a fraction
 * that onDraw turns into an index. Two drawers share drawDots: the continuous one highlights every
 * dot up to the current index, and the other highlights only the current dot. Layout supplies the
 * size, which updateOffset uses to place the row left, centered or right. With adaptive width on,
 * onDraw also recomputes the dot count from the width on every draw.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.common.cache.BitmapCache;

public class DotProgressBar extends View
{
	private interface DotDrawer
	{
		void draw(Canvas canvas);
	}

	private final class ContinuousDrawer implements DotDrawer
	{
		@Override
		public void draw(final Canvas canvas)
		{
			// The local offsetX adds padding to the field. With currentIndex at -1 the first range
			// is empty and every dot is drawn normal.
			float offsetX = getPaddingLeft() + DotProgressBar.this.offsetX;
			// highlighted dots up to the current index, normal dots after it

			drawDots(canvas, false, offsetX, 0, Math.min(currentIndex + 1, count));
			drawDots(canvas, true, offsetX, currentIndex + 1, count);
		}
	}

	private final class SingleHighlightDrawer implements DotDrawer
	{
		@Override
		public void draw(final Canvas canvas)
		{
			float offsetX = getPaddingLeft() + DotProgressBar.this.offsetX;
			// Normal dots before and after the current index, with a single highlighted dot at it.
			drawDots(canvas, true, offsetX, 0, currentIndex);
			drawDots(canvas, false, offsetX, currentIndex, currentIndex + 1);
			drawDots(canvas, true, offsetX, currentIndex + 1, count);
		}
	}

	private int						count				= 0;
	private float					offsetX				= 0;
	private int						viewHeight			= 0;
	private int						viewWidth			= 0;
	private int						currentIndex		= 0;
	/**
	 * Null means the index set through setCurrentIndex is used as is; once set, onDraw derives the
	 * index from the fraction.
	 */
	private Float					percentage			= null;
	private final float				dotSpacing			= DensityUtil.dpToPx(getContext(), 2);
	/**
	 * 5dp in continuous mode, 9dp otherwise. Each dot takes dotSpacing plus twice this radius.
	 */
	private final float				dotRadius;
	private Paint					paint				= null;
	/**
	 * When true, onDraw replaces whatever count setNums stored.
	 */
	private boolean					adaptiveWidth		= true;
	private final boolean			continuous;
	private final int				highlightResource;
	private final int				normalResource;
	private final String			drawPosition;

	private final DotDrawer			drawer;

	public DotProgressBar(final Context context)
	{
		this(context, null);
	}

	public DotProgressBar(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotProgressBar);
		continuous = a.getBoolean(R.styleable.DotProgressBar_draw_continous, true);
		highlightResource = a.getResourceId(R.styleable.DotProgressBar_highlight_resource,
				R.drawable.general__shared__jindu_01);
		normalResource = a.getResourceId(R.styleable.DotProgressBar_normal_resource,
				R.drawable.general__shared__jindu_02);
		drawPosition = normalizePosition(a.getString(R.styleable.DotProgressBar_draw_position));
		adaptiveWidth = a.getBoolean(R.styleable.DotProgressBar_width_adaptive, true);
		a.recycle();
		if (continuous)
		{
			drawer = new ContinuousDrawer();
			dotRadius = DensityUtil.dpToPx(getContext(), 5);
		}
		else
		{
			drawer = new SingleHighlightDrawer();
			dotRadius = DensityUtil.dpToPx(getContext(), 9);
		}
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public int getNums()
	{
		return this.count;
	}

	public void setNums(final int nums)
	{
		assert (count >= 0);
		this.count = nums;
		updateOffset();
		invalidate();
	}

	public void setCurrentIndex(final int index)
	{

		int realIndex;

		// Clamps to the range -1 to count-1, where -1 highlights nothing. With count 5, an index
		// of 7 becomes 4; with count 0, an index of 0 becomes -1.
		if (index < -1)
		{
			realIndex = -1;
		}
		else if (index >= count)
		{
			realIndex = count - 1;
		}
		else
		{
			realIndex = index;
		}

		// Redraws only when the clamped index actually changes.
		if (currentIndex != realIndex)
		{

			currentIndex = realIndex;
			invalidate();
		}
	}

	public void setPercentage(final float pecentage)
	{
		this.percentage = pecentage;
		invalidate();
	}

	private String normalizePosition(final String pos)
	{
		if (pos != null)
		{
			if (pos.equalsIgnoreCase("left") || pos.equalsIgnoreCase("center")
					|| pos.equalsIgnoreCase("right"))
			{
				return pos;
			}
		}
		// Null or unrecognised values fall back to left. The accepted value keeps its casing
		// because updateOffset compares ignoring case.
		return "left";
	}

	/**
	 * normal is true for the normal bitmap and false for the highlight bitmap.
	 */
	private void drawDots(final Canvas canvas, final boolean normal, final float xStart,
			final int indexFrom, final int indexTo)
	{
		Bitmap bmp;
		if (normal)
		{
			bmp = BitmapCache.decodeResource(getContext(), normalResource);
		}
		else
		{
			bmp = BitmapCache.decodeResource(getContext(), highlightResource);
		}
		assert (bmp != null);
		for (int i = indexFrom; i < indexTo; i++)
		{
			// Dot i starts at xStart + i*(spacing + 2r); with 2px spacing and a 5px radius, dot 3
			// sits at xStart + 36. The bitmap is centered vertically on half the view height.
			canvas.drawBitmap(bmp, xStart + (i * (dotSpacing + 2 * dotRadius)),
					(int) (viewHeight / 2) - bmp.getHeight() / 2, null);
		}
		bmp.recycle();
	}

	private void updateOffset()
	{
		float contentWidth = (viewWidth - getPaddingLeft() - getPaddingRight());
		// Five dots with 2px spacing and a 5px radius give 4*2 + 5*10 = 58px. Centering then
		// offsets the row by (contentWidth - 58)/2.
		float barWidth = (count - 1) * dotSpacing + count * 2 * dotRadius;
		if (drawPosition.equalsIgnoreCase("left"))
		{
			offsetX = 0;
		}
		else if (drawPosition.equalsIgnoreCase("center"))
		{
			offsetX = (contentWidth - barWidth) / 2;
		}
		else
		{
			offsetX = contentWidth - barWidth;
		}
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		if (adaptiveWidth)
		{
			// A 120px view with 12px slots gives round(10) - 1 = 9 dots.
			count = Math.round(viewWidth / (dotSpacing + 2 * dotRadius)) - 1;
		}

		if (this.percentage != null)
		{
			// Below 0.5% nothing is highlighted. For fractions between 0.5 and 0.995 the rounded
			// index is lowered by one: with 10 dots, 0.7 gives 6 and 0.3 gives 3.
			if (this.percentage < 0.005)
			{
				currentIndex = -1;
			}
			else
			{
				currentIndex = Math.round(this.percentage * count);
				if (0.5 < this.percentage && this.percentage < 0.995)
				{
					currentIndex--;
				}
			}
		}

		drawer.draw(canvas);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r,
			final int b)
	{
		super.onLayout(changed, l, t, r, b);
		// Size and offset are refreshed only when the bounds change; setNums also refreshes the
		// offset.
		if (changed)
		{
			viewWidth = r - l;
			viewHeight = b - t;
			updateOffset();

		}
	}
}
