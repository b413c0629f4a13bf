/*
 * Draws one bookshelf grid cell: a subclass-supplied center view, a name row with an optional
 * icon, and a schedule line, all painted over a resizable fence drawable with a badge or check
 * mark on top. It acts as a drag item: onDragStart and onDragFinish start paired width and height
 * animations, and onDraw steps them frame by frame into fenceWidth and fenceHeight. The view mode,
 * the selected count and the latest chapter count decide what draw paints over the children.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.common.cache.BitmapCache;
import com.syteria.reader.ui.general.BadgeDrawable;
import com.syteria.reader.ui.general.drag.DragItem;
import com.syteria.reader.ui.general.drag.ItemStatus;
import com.syteria.reader.ui.general.expandable.ViewMode;
import com.syteria.util.CommonUtils;

/**
 * The fence, badge and check mark are painted by hand, and their positions are built from
 * globalPadding, the shadow insets and the center view's current height.
 */
public abstract class BookshelfItemView extends LinearLayout implements DragItem {
	private Drawable blankDrawable;
	private int fenceWidth;
	private int fenceHeight;
	private final int globalPadding;
	private final Rect shadowRect;
	private Rect fenceRect;
	private BadgeDrawable countBadge;
	private boolean showCenterViewFence;

	private int latestChapterCount;

	private int selectedCountInEditMode;

	private Drawable fenceDrawable;

	private ItemStatus itemStatus = ItemStatus.Normal;

	private ViewMode viewMode = ViewMode.Normal;

	private TranslateAnimation widthAnimation = null;
	private TranslateAnimation heightAnimation = null;
	private AlphaAnimation checkAnimation = null;
	private Transformation transformation = new Transformation();
	private Drawable checkedDrawable;
	private Drawable normalCheckDrawable;
	private boolean attached = false;

	private TextView nameView;
	private TextView scheduleView;

	private final String unreadLabel;
	private ImageView iconView;

	public BookshelfItemView(Context context) {
		this(context, null);
	}

	/**
	 * Children are added in a fixed order: center view at index 0, name and icon frame at 1,
	 * schedule line at 2. getCenterView is called here, before any subclass constructor body runs,
	 * and again on each draw, so it should give back the same view every time.
	 */
	public BookshelfItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Clipping is turned off so badges and the enlarged fence can reach past the children.
		// Without setWillNotDraw(false) this layout would skip onDraw and the fence would never be
		// painted.
		this.setClipChildren(false);
		this.setWillNotDraw(false);

		fenceRect = new Rect(0, 0, 0, 0);
		setOrientation(LinearLayout.VERTICAL);
		globalPadding = DensityUtil.dp2px(context, 10);
		shadowRect = new Rect();
		// Only the shadow drawable's padding is kept; those insets line the text, icon and badges
		// up with the visible cover edge.
		getResources().getDrawable(R.drawable.general__shared__cover_shadow).getPadding(shadowRect);

		nameView = new TextView(context);
		nameView.setEllipsize(TruncateAt.END);
		nameView.setGravity(Gravity.LEFT | Gravity.TOP);
		nameView.setIncludeFontPadding(false);
		nameView.setTextColor(context.getResources().getColor(R.color.general__shared__666666));
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		nameView.setPadding(globalPadding + shadowRect.left, 0, shadowRect.right, 0);
		
		iconView = new ImageView(context);
		Drawable drawable=getResources().getDrawable(R.drawable.bookshelf__shelf_item_view_icon);
		iconView.setImageDrawable(drawable);
		// The top padding is half the icon's own height, which pushes the icon down inside the
		// shared frame.
		iconView.setPadding(shadowRect.left, drawable.getIntrinsicHeight()/2, 0, 0);
		iconView.setVisibility(View.GONE);
		
		scheduleView = new TextView(context);
		scheduleView.setSingleLine(true);
		scheduleView.setEllipsize(TruncateAt.END);
		scheduleView.setGravity(Gravity.LEFT | Gravity.TOP);
		scheduleView.setTextColor(context.getResources().getColor(R.color.general__shared__999999));
		scheduleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		scheduleView.setPadding(globalPadding + shadowRect.left, 0, shadowRect.right, 0);

		FrameLayout nameIconFrame=new FrameLayout(getContext());
		nameIconFrame.addView(nameView,new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		nameIconFrame.addView(iconView,new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(globalPadding, globalPadding, globalPadding, globalPadding);
		addView(getCenterView(), 0, layoutParams);
		addView(nameIconFrame, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, globalPadding / 2, 0, 0);
		addView(scheduleView, 2, layoutParams);

		countBadge = new BadgeDrawable(context);
		blankDrawable = new ColorDrawable(Color.TRANSPARENT);

		fenceDrawable = getResources().getDrawable(R.drawable.bookshelf__shelf_item_view_bg);
		checkedDrawable = getResources().getDrawable(R.drawable.general__shared__checkbox_light_checked);
		normalCheckDrawable = getResources().getDrawable(R.drawable.general__shared__checkbox_light_normal);
		unreadLabel = getResources().getString(R.string.bookshelf__book_view__schedule_unread);
	}

	public abstract View getCenterView();

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Passes the pressed and other states on to the overlay that draw paints over the fence
		// area.
		blankDrawable.setState(getDrawableState());
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) getResources().getDimension(R.dimen.general__shared__cover_grid_width);
		
		// Width is forced to the cover grid width plus globalPadding on each side, so a 100px
		// cover with 20px padding measures 140px wide. The height spec is passed through
		// unchanged.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + globalPadding * 2, 1073741824);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (fenceDrawable == null) {
			return;
		}
		// The animations are never attached to a view. Each frame reads them at the current
		// animation time, and the first frame sets the start time.
		long animationTime = AnimationUtils.currentAnimationTimeMillis();
		if (widthAnimation != null && !widthAnimation.hasEnded()) {
			if (!widthAnimation.hasStarted()) {
				widthAnimation.setStartTime(animationTime);
			}
			float[] transitionValue = { 0, 0 };
			widthAnimation.getTransformation(animationTime, transformation);
			// Mapping the origin through the translate matrix gives the current X offset, and that
			// offset is the interpolated size. For 100 to 132, halfway is about 116.
			transformation.getMatrix().mapPoints(transitionValue);
			fenceWidth = Math.round(transitionValue[0]);
			// Schedules another frame, so the size keeps changing until the animation ends.
			invalidate();
		}
		if (heightAnimation != null && !heightAnimation.hasEnded()) {
			if (!heightAnimation.hasStarted()) {
				heightAnimation.setStartTime(animationTime);
			}
			float[] transitionValue = { 0, 0 };
			heightAnimation.getTransformation(animationTime, transformation);
			transformation.getMatrix().mapPoints(transitionValue);
			fenceHeight = Math.round(transitionValue[0]);
			invalidate();
		}
		// When no animation is running and the item is not Actived, the fence snaps back to the
		// center view's own size. An Actived item keeps the enlarged size its animation ended on.
		if (showCenterViewFence && (widthAnimation == null || widthAnimation.hasEnded()) && (heightAnimation == null || heightAnimation.hasEnded()) && itemStatus != ItemStatus.Actived) {
			Point size = getDefaultFenceSize();
			fenceWidth = size.x;
			fenceHeight = size.y;
		}
		canvas.save();
		// Centers the fence horizontally and on the center view's middle. For a width of 140 and a
		// fenceWidth of 132, left is 4.
		final int left = (getWidth() - fenceWidth) / 2;
		final int top = globalPadding + getCenterView().getHeight() / 2 - fenceHeight / 2;
		fenceRect.set(left, top, left + fenceWidth, top + fenceHeight);
		fenceDrawable.setBounds(fenceRect);
		fenceDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public void draw(Canvas canvas) {
		// A Draged item draws nothing unless a view animation is attached to it.
		if (itemStatus == ItemStatus.Draged && getAnimation() == null) {
			return;
		}
		super.draw(canvas);
		Drawable checkDrawable;
		if (showCenterViewFence) {
			canvas.save();
			// Uses the same placement as onDraw, but runs after the children are drawn, so the
			// overlay covers them inside the fence rectangle.
			canvas.translate((getWidth() - fenceWidth) / 2, globalPadding + getCenterView().getHeight() / 2 - fenceHeight / 2);
			fenceRect.set(0, 0, fenceWidth, fenceHeight);
			canvas.clipRect(fenceRect);
			blankDrawable.setBounds(fenceRect);
			blankDrawable.draw(canvas);
			canvas.restore();
		}
		if (viewMode == ViewMode.Edit) {
			if (this.isCountBadgeShown()) {
				canvas.save();

				// The badge is centered vertically on the lower edge of the cover, above the
				// shadow inset.
				canvas.translate(0, getCenterView().getHeight() + globalPadding - shadowRect.bottom - countBadge.getIntrinsicHeight() / 2);
				countBadge.setBounds(0, 0, getWidth() - shadowRect.bottom, countBadge.getIntrinsicHeight());
				countBadge.setCount(getSelectedCountInEditMode());
				countBadge.draw(canvas);
				canvas.restore();
			} else {
				canvas.save();
				// A selected count of 0 shows the empty box, and any other value shows the checked
				// box.
				if (getSelectedCountInEditMode() == 0) {
					checkDrawable = normalCheckDrawable;
				} else {
					checkDrawable = checkedDrawable;
				}
				canvas.translate(getWidth() - checkDrawable.getIntrinsicWidth() - shadowRect.right, getCenterView().getHeight() + globalPadding - shadowRect.bottom - checkDrawable.getIntrinsicHeight() / 2);
				checkDrawable.setBounds(0, 0, checkDrawable.getIntrinsicWidth(), checkDrawable.getIntrinsicHeight());
				float scale = getAnimateCheckScale();
				// Scales about the check's own center, so during its animation it grows in place.
				canvas.scale(scale, scale, checkDrawable.getIntrinsicWidth() / 2, checkDrawable.getIntrinsicHeight() / 2);
				checkDrawable.draw(canvas);
				canvas.restore();
			}
		} else {
			canvas.save();
			// In normal mode the badge shows latestChapterCount near the top edge.
			canvas.translate(0, getPaddingTop() / 2);
			countBadge.setBounds(0, shadowRect.top, getWidth() - shadowRect.right, countBadge.getIntrinsicHeight());
			countBadge.setCount(latestChapterCount);
			countBadge.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		attached = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		attached = true;
	}

	public boolean isAttached() {
		// Counts as attached once markAttached is called or the view has a parent, even before a
		// window attach.
		return attached || getParent() != null;
	}

	public void markAttached() {
		attached = true;
	}

	public abstract boolean isCountBadgeShown() ;

	public void setItemName(String itemName) {
		nameView.setText(itemName);
	}
	
	public void setItemSchedule(String itemSchedule) {
		// Only a changed text has any effect. The icon shows only when the schedule equals the
		// unread label, and null hides it.
		if(!TextUtils.equals(itemSchedule, scheduleView.getText().toString())){
			setShowNameIconView(itemSchedule==null?false:itemSchedule.equals(unreadLabel));
			scheduleView.setText(itemSchedule);
			scheduleView.invalidate();
		}
	}

	public void setShowCenterViewFence(boolean showCenterViewFrame) {
		this.showCenterViewFence = showCenterViewFrame;
	}

	/**
	 * An unchanged count does nothing. A change animates the check mark, or just redraws when the
	 * subclass shows a badge instead.
	 */
	public void setSelectedCountInEditMode(int selectedCountInEditMode) {
		if (this.selectedCountInEditMode != selectedCountInEditMode) {
			this.selectedCountInEditMode = selectedCountInEditMode;
			if (!isCountBadgeShown()) {
				startCheckAnimation();
			} else {
				invalidate();
			}
		}
	}

	/**
	 * No redraw is requested here, so the new mode shows on the next draw.
	 */
	public void setViewMode(ViewMode mode) {
		viewMode = mode;
	}

	public int getSelectedCountInEditMode() {
		return selectedCountInEditMode;
	}

	public void setFenceDrawable(int resid) {
		setFenceDrawable(getResources().getDrawable(resid));
	}

	public void setFenceDrawable(Drawable drawable) {
		this.fenceDrawable = drawable;
		invalidate();
	}

	public void setLatestChapterCount(int latestChapterCount) {
		if (this.latestChapterCount != latestChapterCount) {
			this.latestChapterCount = latestChapterCount;
			invalidate();
		}
	}

	protected ViewMode getViewMode() {
		return viewMode;
	}

	@Override
	public Rect getHitRect() {
		return CommonUtils.getViewScreenRect(getCenterView());
	}

	@Override
	public ItemStatus getItemStatus() {
		return itemStatus;
	}

	@Override
	public void setItemStatus(ItemStatus status) {
		if (itemStatus != status) {
			itemStatus = status;
		}
	}

	@Override
	public Rect getRectOnScreen() {
		return CommonUtils.getViewScreenRect(this);
	}

	@Override
	public void onDragStart() {

		// Does nothing when already Actived or Draged, or when isDropAllowed is false. Otherwise
		// the fence grows from the center view size to the scaled size.
		if (itemStatus == ItemStatus.Actived || itemStatus == ItemStatus.Draged || !isDropAllowed()) return;
		setItemStatus(ItemStatus.Actived);
		Point oldSize = getDefaultFenceSize();
		Point newSize = getScaleFenceSize();
		animateFence(oldSize.x, newSize.x, oldSize.y, newSize.y);
	}

	@Override
	public void onDragFinish() {
		// Only an Actived item shrinks back, so onDragFinish without a matching onDragStart does
		// nothing.
		if (itemStatus != ItemStatus.Actived) {
			return;
		}

		setItemStatus(ItemStatus.Normal);

		Point newSize = getDefaultFenceSize();
		Point oldSize = getScaleFenceSize();
		animateFence(oldSize.x, newSize.x, oldSize.y, newSize.y);
	}

	@Override
	public Bitmap getDragViewBitmap() {
		Bitmap bitmap = BitmapCache.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Paints through this view's own draw, so in Draged status with no view animation the
		// bitmap gets nothing painted.
		draw(canvas);
		return bitmap;
	}

	private void animateFence(int fromWidth, int toWidth, int fromHeight, int toHeight) {
		// Only the X delta of each translation is read, as a size in pixels, and both run for
		// 200ms with the same curve, so width and height change together. fillAfter holds the end
		// value.
		widthAnimation = new TranslateAnimation(fromWidth, toWidth, 0f, 0f);
		widthAnimation.initialize(fromWidth, toWidth, fromHeight, toHeight);
		widthAnimation.setDuration(200);
		widthAnimation.setFillAfter(true);
		widthAnimation.setFillEnabled(true);
		widthAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		heightAnimation = new TranslateAnimation(fromHeight, toHeight, 0f, 0f);
		heightAnimation.initialize(fromWidth, toWidth, fromHeight, toHeight);
		heightAnimation.setDuration(200);
		heightAnimation.setFillAfter(true);
		heightAnimation.setFillEnabled(true);
		heightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		// The new animations get their start time on the next onDraw, which this call schedules.
		invalidate();
	}

	private void startCheckAnimation() {
		// The alpha value is read as a scale, so the check mark grows from 0 to 1 on an overshoot
		// curve.
		checkAnimation = new AlphaAnimation(0f, 1f);
		checkAnimation.setDuration(200);
		checkAnimation.setInterpolator(new OvershootInterpolator());
		checkAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the field on end makes getAnimateCheckScale fall back to 1.
				checkAnimation = null;
			}
		});
		invalidate();
	}

	private float getAnimateCheckScale() {
		long animationTime = AnimationUtils.currentAnimationTimeMillis();
		float[] transitionValue = { 0, 0 };
		if (checkAnimation != null && !checkAnimation.hasEnded()) {
			if (!checkAnimation.hasStarted()) {
				checkAnimation.setStartTime(animationTime);
			}
			checkAnimation.getTransformation(animationTime, transformation);
			transformation.getMatrix().mapPoints(transitionValue);
			invalidate();
			// Each call while the animation runs schedules another frame, and once it is over the
			// scale stays at 1.
			return transformation.getAlpha();
		}
		return 1.0f;
	}

	protected Point getScaleFenceSize() {
		Point size = new Point(getCenterView().getWidth(), getCenterView().getHeight());
		// Grows the center view by globalPadding on each side, less the shadow insets. A 100x150
		// cover with 20px padding and 4px insets gives 132x182.
		size.x += globalPadding * 2 - shadowRect.left - shadowRect.right;
		size.y += globalPadding * 2 - shadowRect.top - shadowRect.bottom;
		return size;
	}

	protected Point getDefaultFenceSize() {
		return new Point(getCenterView().getWidth(), getCenterView().getHeight());
	}
	
	protected Rect getShadowRect(){
		return shadowRect;
	}

	protected int getGlobalPadding() {
		return globalPadding;
	}

	/**
	 * Drops both animations and zeroes the size. The next onDraw snaps back to the default size
	 * only while the fence is shown; otherwise the fence stays at zero size.
	 */
	protected void resetFenceState() {
		widthAnimation = null;
		heightAnimation = null;
		fenceWidth = 0;
		fenceHeight = 0;
	}

	private void setShowNameIconView(boolean show){
		iconView.setVisibility(show?View.VISIBLE:View.GONE);
	}
}
