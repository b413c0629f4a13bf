/*
 * Lays out up to four book covers of a category as a scaled-down 2x2 grid inside one
 * square-cornered tile whose height follows its width. Four full-size cover children are created
 * once; setBookCategory fills them from the controller's group children, and drawing scales each
 * into its cell through getChildStaticTransformation and drawChild. animateInCover starts a short
 * fade whose alpha, read during drawing, slides the existing covers one cell forward. When the
 * fade ends, the fourth child receives the new book and is drawn in the first cell.
 */
package com.syteria.reader.ui.bookshelf;

import android.graphics.Color;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookCategory;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.ui.general.BookCoverView;
import com.syteria.reader.ui.general.RoundedRectDrawable;
import com.syteria.util.CommonUtils;

import java.util.List;

public class CategoryCoverView extends FrameLayout
{
	public static enum CoverStyle
	{
		GRID, LIST;
	}

	private BookCategory   bookCategory;
	/**
	 * Height divided by width, applied in onMeasure.
	 */
	private float          aspectRatio     = 1.33f;
	private AlphaAnimation fadeAnimation   = null;
	/**
	 * Current fade value; it stays at its end value after the fade until setBookCategory resets it
	 * to 0, so covers keep their shifted cells.
	 */
	private float          animAlpha       = 0f;
	/**
	 * Fraction of the full child size each cover is drawn at.
	 */
	private float          childScale      = 0.4f;
	/**
	 * Set once the fade ends; from then on child 3 is drawn in cell 0 instead of its own cell.
	 */
	private boolean        newCoverReady   = false;
	private Transformation transformation  = new Transformation();
	private CoverStyle     coverStyle      = CoverStyle.GRID;
	private int            maskColor;

	public CategoryCoverView(Context context)
	{
		this(context, null);
	}

	public CategoryCoverView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);
		setShowFenceRegion(true);
		maskColor = 0;
		// Makes the framework ask getChildStaticTransformation for each child.
		setStaticTransformationsEnabled(true);
		// Must run before setBookCategory, which indexes exactly four children.
		addCoverViews();
		initForeground();
		// Assigned last; setShowFenceRegion above does not use it.
		loader = ManagedContextWrapper.findHostContext(context).getComponent(BookshelfController.class);
	}

	private final BookshelfController loader;

	public void setShowFenceRegion(boolean show)
	{
		if (show)
		{
			setCategoryCoverStyle(coverStyle);
		}
		else
		{
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void setCategoryCoverStyle(CoverStyle style)
	{
		coverStyle = style;
		RoundedRectDrawable d = new RoundedRectDrawable();
		// GRID gets a fully transparent fill; LIST gets the shared grey.
		d.setColor(style == CoverStyle.GRID ? 0x00000000 : getResources().getColor(
			R.color.general__shared__dbdbdb));
		setBackgroundDrawable(d);
	}

	public void setBookCategory(BookCategory bookCategory)
	{
		fadeAnimation = null;
		newCoverReady = false;
		// A null category hides all covers but keeps the previous category field.
		if (bookCategory == null)
		{
			for (int i = 0; i < 4; i++)
			{
				getChildAt(i).setVisibility(INVISIBLE);
			}
		}
		else
		{
			animAlpha = 0f;
			this.bookCategory = bookCategory;
			// Only the first four entries are shown; each is cast to Book for the cover view.
			List<BookReadProgress> books = loader.getGroupChildren(this.bookCategory);
			for (int i = 0; i < 4; i++)
			{
				if (i < books.size())
				{
					((BookCoverView) getChildAt(i)).setCover((Book) books.get(i));
					getChildAt(i).setVisibility(VISIBLE);
				}
				else
				{
					getChildAt(i).setVisibility(INVISIBLE);
				}
			}
		}
	}

	public void setDownloadProgress(float progress)
	{
		return;
	}

	public Rect animateInCover(Book book)
	{
		// Not started here; drawChild sets its start time on the first draw that follows the
		// invalidate below.
		fadeAnimation = new AlphaAnimation(0.1f, 1f);
		fadeAnimation.setDuration(200);
		fadeAnimation.setFillAfter(true);
		fadeAnimation.setFillEnabled(true);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Posted so the cover swap happens after the current draw pass.
				post(new Runnable()
				{
					@Override
					public void run()
					{
						final BookCoverView coverView = ((BookCoverView) getChildAt(3));
						coverView.setCover(book);
						newCoverReady = true;
						getChildAt(3).setVisibility(VISIBLE);
					}
				});
			}
		});
		invalidate();

		// Screen bounds of the first cell, where the new cover appears
		Rect result;
		result = CommonUtils.getViewScreenRect(this);
		Rect r = getCellBounds(0);
		// Adds the cell offset and padding to the view's screen rect, e.g. a view at screen x 100
		// with cell 0 left 20 and padding 8 gives left 128.
		result.left += r.left + getPaddingLeft();
		result.top += r.top + getPaddingTop();
		result.right = result.left + r.width();
		result.bottom = result.top + r.height();

		return result;
	}

	public void setMaskColor(int color)
	{
		this.maskColor = color;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		// A child not found (-1) is placed in cell 0.
		Rect r = getAnimatedCellBounds(Math.max(0, childIndex(child)));
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix m = t.getMatrix();
		// Scales first so the translation is in unscaled cell pixels.
		m.preScale(childScale, childScale);
		m.postTranslate(r.left, r.top);
		return true;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		long time = AnimationUtils.currentAnimationTimeMillis();
		// Advances the fade on every child draw and keeps invalidating until it ends, so the cell
		// offsets update each frame.
		if (fadeAnimation != null && !fadeAnimation.hasEnded())
		{
			if (!fadeAnimation.hasStarted()) fadeAnimation.setStartTime(time);
			fadeAnimation.getTransformation(time, transformation);
			animAlpha = transformation.getAlpha();
			invalidate();
		}
		boolean more = false;
		// The check only fires after the fade-end runnable has set newCoverReady.
		if (Math.max(0, childIndex(child)) == 3 && newCoverReady)
		{
			// The newly added cover is drawn in the first cell
			Rect r = getCellBounds(0);
			Transformation t = new Transformation();
			t.setTransformationType(Transformation.TYPE_MATRIX);
			Matrix m = t.getMatrix();
			// Scales the full child to cell 0's size; with a 300 px wide child and a 120 px cell
			// this is 0.4, matching childScale.
			m.preScale(r.width() * 1f / child.getWidth(), r.height() * 1f / child.getHeight());
			m.postTranslate(r.left, r.top);
			canvas.save();
			canvas.translate(child.getLeft(), child.getTop());
			canvas.concat(t.getMatrix());
			child.draw(canvas);
			canvas.restore();
			more = true;
		}
		else
		{
			Transformation t = new Transformation();
			getChildStaticTransformation(child, t);
			canvas.save();
			canvas.translate(child.getLeft(), child.getTop());
			canvas.concat(t.getMatrix());
			child.draw(canvas);
			canvas.restore();
			more = true;
		}
		return more;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		// Painted after super.draw, so it covers children and the foreground; 0 turns the mask
		// off.
		if (maskColor != 0) canvas.drawColor(maskColor);
		getChildCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Height is the width times aspectRatio, e.g. 300 wide gives round(399.0) = 399 tall; both
		// specs are forced EXACTLY.
		int size = Math.round(MeasureSpec.getSize(widthMeasureSpec) * aspectRatio);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
			MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int childIndex(View v)
	{
		// Linear search; returns -1 when the view is not a child.
		int result = -1;
		for (int i = 0; i < getChildCount(); i++)
		{
			if (getChildAt(i) == v)
			{
				result = i;
				break;
			}
		}
		return result;
	}

	// Bounds of a cell in the 2x2 grid of scaled covers
	private Rect getCellBounds(int index)
	{
		int width = getChildAt(index).getWidth();
		int height = getChildAt(index).getHeight();
		int itemWidth = Math.round(width * childScale);
		int itemHeight = Math.round(height * childScale);
		int spaceX = (width - 2 * itemWidth) / 3;
		int x = spaceX;
		int y = (height - 2 * itemHeight) / 3;
		if (index % 2 == 1)
		{
			x = 2 * spaceX + itemWidth;
		}
		if (index / 2 == 1)
		{
			y = 2 * y + itemHeight;
		}
		return new Rect(x, y, x + itemWidth, y + itemHeight);
	}

	// Cell bounds shifted toward the next cell while the fade animation runs
	private Rect getAnimatedCellBounds(int index)
	{
		Rect result = getCellBounds(index);
		if (Float.compare(animAlpha, 0f) != 0)
		{
			int width = getChildAt(index).getWidth();
			int height = getChildAt(index).getHeight();
			int itemWidth = Math.round(width * childScale);
			int itemHeight = Math.round(height * childScale);
			int spaceX = (width - 2 * itemWidth) / 3;
			int spaceY = (height - 2 * itemHeight) / 3;
			int dx = 0;
			int dy = 0;
			if (index == 0)
			{
				dx += Math.round((itemWidth + spaceX) * animAlpha);
			}
			else if (index == 1)
			{
				dx += Math.round(-(itemWidth + spaceX) * animAlpha);
				dy += Math.round((itemHeight + spaceY) * animAlpha);
			}
			else if (index == 2)
			{
				dx += Math.round((itemWidth + spaceX) * animAlpha);
			}
			else if (index == 3)
			{
				dx += Math.round((itemWidth + spaceX) * animAlpha);
			}
			result.offset(dx, dy);
		}
		return result;
	}

	private void addCoverViews()
	{
		for (int i = 0; i < 4; i++)
		{
			BookCoverView bookCoverView = new BookCoverView(getContext(), null)
			{
				@Override
				public void setBackgroundDrawable(Drawable background)
				{
					// Drops any background so only the cover itself shows inside the tile.
					super.setBackgroundDrawable(null);
				}
			};
			bookCoverView.setCoverFrameStyle(BookCoverView.FrameStyle.GRID);
			bookCoverView.setVisibility(INVISIBLE);
			// Disabled so the covers don't take touches themselves.
			bookCoverView.setEnabled(false);
			addView(bookCoverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	private void initForeground()
	{
		StateListDrawable d = new StateListDrawable();
		ColorDrawable color = new ColorDrawable(getContext().getResources().getColor(
			R.color.general__shared__00000066));
		d.addState(new int[] { android.R.attr.state_pressed }, color);
		d.addState(new int[] { android.R.attr.state_selected }, color);
		// Must be added last, because StateListDrawable uses the first state that matches.
		d.addState(StateSet.WILD_CARD, new ColorDrawable(0));
		setForeground(d);
	}
}
