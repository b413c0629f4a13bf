/*
 * Shows a floating copy of a dragged item's bitmap in a BalloonDialog and animates it as the drag
 * goes on. The constructor captures the bitmap, the item's hit rect and the source view's rect.
 * show displays the dialog with a slight enlarge, and moveTo shifts the image by the pointer's
 * distance from a base point. setState, animateTo and animateBack start scale, alpha and move
 * animations that DragView's onDraw advances frame by frame. The image's last drawn bounds come
 * back through getVisibleRect. originRect, dragDrawable and hitRect are shared with the inner
 * DragView.
 */
package com.syteria.reader.ui.general.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.syteria.reader.ui.general.BalloonDialog;
import com.syteria.util.CommonUtils;

public class DragController2 {

	/**
	 * Only Normal and Actived start an animation in DragView.setState; Dissmiss is stored with no
	 * visual change.
	 */
	public static enum DragViewState {
		Normal, Actived, Dissmiss
	}

	/**
	 * Set and read by callers only; the controller itself never acts on it.
	 */
	private DropTarget target;
	private final BalloonDialog dialog;
	private final Rect originRect;
	private final DragView dragView;
	private final BitmapDrawable dragDrawable;
	private final Rect hitRect;

	/**
	 * The source view's rect is captured once, and every later drawing position is an offset from
	 * it. The two ints become DragView's base point, against which moveTo positions are measured.
	 */
	public DragController2(Context context, View view, DragItem dragItem, int alpha, int duration) {
		Bitmap dragViewBitmap = dragItem.getDragViewBitmap();
		dragDrawable = new BitmapDrawable(dragViewBitmap);
		originRect = CommonUtils.getViewScreenRect(view);
		dialog = new BalloonDialog(context, true);
		dragView = new DragView(context, new Point(alpha, duration));
		dialog.setContentView(dragView);
		hitRect = dragItem.getHitRect();
	}

	/**
	 * x and y are not used; the image appears at originRect and grows from 1.0 to 1.1 over 300 ms
	 * while alpha stays at 1.
	 */
	public void show(int x, int y) {
		dialog.show();
		dragView.animateScaleAlpha(1.0F, 1.1F, 1.0F, 1.1F, 1.0F, 1.0F, null);
	}

	public void setState(DragViewState s) {
		dragView.setState(s);
	}

	/**
	 * Ignored once a fade to zero alpha has begun, because DragView is then frozen.
	 */
	public void moveTo(int x, int y) {
		dragView.setPosition(x, y);
	}

	/**
	 * The float given here becomes the alpha the image fades to, while the target scale comes from
	 * toRect's size against the bitmap's.
	 */
	public void animateTo(Rect toRect, float fromScale, Runnable runnable) {
		dragView.moveToRect(toRect, fromScale, runnable);
	}

	/**
	 * Shrinks to 0.1 and fades to 0 from the current scale and alpha, which freezes DragView so
	 * later moves and state changes are ignored; runnable runs after the 300 ms scale ends.
	 */
	public void animateBack(Runnable runnable) {
		dragView.returnToOrigin(runnable);
	}

	public DropTarget getTarget() {
		return target;
	}

	public void setTarget(DropTarget target) {
		this.target = target;
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * The corner is kept and the size capped by the hit rect: drawn bounds (95,97,205,163),
	 * 110x66, with an 80x80 hit rect give (95,97,175,163).
	 */
	public Rect getVisibleRect() {
		Rect rect = dragView.getRect();
		if (rect == null)
			rect = originRect;
		return new Rect(rect.left, rect.top, rect.left + Math.min(hitRect.width(), rect.width()), rect.top
				+ Math.min(hitRect.height(), rect.height()));
	}

	/**
	 * Draws dragDrawable itself in onDraw instead of using View animations, so the bounds it
	 * computes can be read back through getRect.
	 */
	private class DragView extends View {

		private ScaleAnimation scaleAnim = null;
		private AlphaAnimation alphaAnim = null;
		private Transformation transformation = null;
		private TranslateAnimation translateAnim = null;

		private float alpha = 1.0F;
		/**
		 * Set once a fade to zero starts and never cleared in this class.
		 */
		private boolean frozen = false;

		private DragViewState state = DragViewState.Normal;

		/**
		 * basePoint is the position that matches originRect; currentPoint minus basePoint is how
		 * far the image is drawn from there.
		 */
		private final Point basePoint;
		private Point currentPoint;
		/**
		 * Last scale factors applied, x then y; new animations start from them so the size changes
		 * without a jump.
		 */
		private float[] scale;
		// 最近一次绘制的区域，相对于本View
		private Rect rect;

		public DragView(Context context, Point point) {
			super(context);
			basePoint = new Point(point);
			currentPoint = new Point(point);
			scale = new float[] { 1.0F, 1.0F };
			transformation = new Transformation();
			rect = new Rect(originRect);
			Rect screenRect = CommonUtils.getViewScreenRect(DragView.this);
			// 距离左右上下的距离
			rect.offset(-screenRect.left, -screenRect.top);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Rebuilt from originRect on each frame, so scale always applies to the original size
			// instead of compounding.
			Rect temp = new Rect(originRect);
			Rect locationRect = CommonUtils.getViewScreenRect(DragView.this);
			// 距离左右上下的距离
			temp.offset(-locationRect.left, -locationRect.top);
			// 再次移动相应的个数
			temp.offset(currentPoint.x - basePoint.x, currentPoint.y - basePoint.y);
			// Animations not yet started get this time as their start, so each begins on the first
			// frame drawn after it is set.
			long currentTime = AnimationUtils.currentAnimationTimeMillis();
			// Transformation为对view进行transform的载体
			if (scaleAnim != null && (!scaleAnim.hasEnded() || scaleAnim.getFillAfter())) {
				if (!scaleAnim.hasStarted())
					scaleAnim.setStartTime(currentTime);
				float[] ary = new float[] { 1.0F, 1.0F };
				// 获得当前时间的transform
				scaleAnim.getTransformation(currentTime, transformation);
				// A ScaleAnimation with no pivot scales about the origin, so (1,1) maps to (sx,
				// sy). Example: temp 100x60 centred at (150,130) with 1.1 becomes 110x66 at
				// (95,97,205,163), still centred.
				transformation.getMatrix().mapPoints(ary);
				int width = Math.round(temp.width() * ary[0]);
				int height = Math.round(temp.height() * ary[1]);
				// 比例缩放
				int x = temp.centerX();
				int y = temp.centerY();
				int dx = width / 2;
				int dy = height / 2;
				temp.set(x - dx, y - dy, x + dx, y + dy);
				scale = ary;
				// Asks for another frame so the animation keeps advancing; with fill-after set,
				// the branch also runs after it ends, holding the final value.
				invalidate();
			}
			// 移动
			if (translateAnim != null && (!translateAnim.hasEnded() || translateAnim.getFillAfter())) {
				if (!translateAnim.hasStarted())
					translateAnim.setStartTime(currentTime);
				float[] ary = new float[] { 0.0F, 0.0F };
				translateAnim.getTransformation(currentTime, transformation);
				// (0,0) maps to the current translation, which is an absolute left/top because the
				// animation runs from one left/top to another; the size from the scale step is
				// kept.
				transformation.getMatrix().mapPoints(ary);
				int width = temp.width();
				int height = temp.height();
				temp.set((int) ary[0], (int) ary[1], (int) ary[0] + width, (int) ary[1] + height);
				invalidate();
			}
			if (alphaAnim != null && (!alphaAnim.hasEnded() || scaleAnim.getFillAfter())) {
				if (!alphaAnim.hasStarted())
					alphaAnim.setStartTime(currentTime);
				alphaAnim.getTransformation(currentTime, transformation);
				// Kept in the field so the next animation starts from the current alpha.
				alpha = transformation.getAlpha();
				invalidate();
			}
			// Saved in view coordinates for getRect and as the start of moveToRect's translation.
			rect = temp;
			// Maps 0..1 to 0..255, so 0.6 gives 153.
			dragDrawable.setAlpha(Math.round(alpha * 255));
			dragDrawable.setBounds(temp);
			dragDrawable.draw(canvas);
		}

		private void setPosition(int alpha, int duration) {
			if (!frozen) {
				// onDraw offsets the image by this point's distance from basePoint.
				currentPoint.set(alpha, duration);
				invalidate();
			}
		}

		private void returnToOrigin(Runnable runnable) {
			animateScaleAlpha(scale[0], 0.1F, scale[1], 0.1F, alpha, 0, runnable);
		}

		private void moveToRect(Rect toRect, float fromAlpha, Runnable runnable) {
			final Rect rect = new Rect(toRect);
			final Rect locationRect = CommonUtils.getViewScreenRect(DragView.this);
			// 距离左右上下的距离
			rect.offset(-locationRect.left, -locationRect.top);
			// Example: a 50x40 toRect with a 100x80 bitmap gives 0.5 by 0.5; rect above is the
			// same target moved into view coordinates.
			float toScale = (toRect.width() * 1f) / dragDrawable.getBitmap().getWidth();
			float toScaleY = (toRect.height() * 1f) / dragDrawable.getBitmap().getHeight();
			animateScaleAlpha(scale[0], toScale, scale[1], toScaleY, alpha, fromAlpha, null);
			// Starts from the last drawn left/top. Only this animation gets runnable, so it runs
			// when the move ends.
			animateTranslate(DragView.this.rect.left, rect.left, DragView.this.rect.top, rect.top, runnable);
		}

		private void setState(DragViewState s) {
			// The state is stored even when frozen, but then no animation starts; repeating the
			// current state does nothing.
			if (state != s) {
				state = s;
				if (state == DragViewState.Normal && !frozen)
					animateScaleAlpha(scale[0], 1.1F, scale[1], 1.1F, alpha, 1.0F, null);
				else if (state == DragViewState.Actived && !frozen)
					animateScaleAlpha(scale[0], 0.8F, scale[1], 0.8F, alpha, 0.6F, null);
			}
		}

		private Rect getRect() {
			// Returning null on empty lets getVisibleRect fall back to originRect.
			if (rect == null || rect.isEmpty())
				return null;
			Rect locationRect = new Rect(rect);
			Rect screenRect = CommonUtils.getViewScreenRect(DragView.this);
			locationRect.offset(screenRect.left, screenRect.top);
			return locationRect;
		}

		private void animateScaleAlpha(float fromScaleX, float toScaleX, float fromScaleY, float toScaleY,
				float fromAlpha, float toAlpha, final Runnable onEnd) {
			// A target alpha of zero sets frozen for good; any other target leaves it as it was.
			frozen = (toAlpha == 0) ? true : frozen;
			alphaAnim = new AlphaAnimation(fromAlpha, toAlpha);
			alphaAnim.setDuration(300);
			alphaAnim.setFillAfter(true);
			alphaAnim.setFillEnabled(true);
			// Both animations are replaced, so a new call overrides one still running; they share
			// the 300 ms length and start on the next draw.
			scaleAnim = new ScaleAnimation(fromScaleX, toScaleX, fromScaleY, toScaleY);
			scaleAnim.setDuration(300);
			scaleAnim.setFillAfter(true);
			scaleAnim.setFillEnabled(true);
			scaleAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					// Posting defers onEnd until after the current onDraw, where the end was
					// detected.
					DragView.this.post(new Runnable() {
						public void run() {
							if (onEnd != null) {
								onEnd.run();
							}
						}
					});
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
			invalidate();
		}

		private void animateTranslate(int currentLeft, int toLeft, int currentTop, int toTop, final Runnable onEnd) {
			translateAnim = new TranslateAnimation(currentLeft, toLeft, currentTop, toTop);
			// TranslateAnimation resolves its from/to deltas in initialize; without this call the
			// deltas stay zero and the image would be placed at (0,0).
			translateAnim.initialize(rect.width(), rect.height(), getWidth(), getHeight());
			translateAnim.setDuration(300);
			translateAnim.setFillAfter(true);
			translateAnim.setFillEnabled(true);
			translateAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					DragView.this.post(new Runnable() {
						public void run() {
							if (onEnd != null) {
								onEnd.run();
							}
						}
					});
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
			invalidate();
		}

	}

}
