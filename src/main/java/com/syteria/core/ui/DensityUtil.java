package com.syteria.core.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.syteria.core.app.NodeHost;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Screen units, pooled graphics objects, coordinate mapping and the small view animations the
 * reader's views share. UiUtils extends it.
 */
public abstract class DensityUtil {

	private static final int ANIMATION_DURATION = 200;

	/** A byte budget for cached screen bitmaps, set once the screen size is known. */
	public static class MemoryLimit {
		private volatile long maxBytes = Long.MAX_VALUE;

		public void setMaxBytes(long maxBytes) {
			this.maxBytes = maxBytes;
		}

		public long getMaxBytes() {
			return maxBytes;
		}
	}

	/** Reuses short-lived objects; acquire/obtain and release/recycle are the same calls. */
	public abstract static class Pool<T> {
		private final ArrayList<T> free = new ArrayList<T>();

		protected abstract T create();

		protected abstract void reset(T item);

		public synchronized T acquire() {
			if (free.isEmpty())
				return create();
			T item = free.remove(free.size() - 1);
			reset(item);
			return item;
		}

		public T obtain() {
			return acquire();
		}

		public synchronized void release(T item) {
			if (item != null && free.size() < 16 && !free.contains(item))
				free.add(item);
		}

		public void recycle(T item) {
			release(item);
		}
	}

	public static final MemoryLimit memoryLimit = new MemoryLimit();

	public static final Pool<Rect> rectPool = new Pool<Rect>() {
		@Override protected Rect create() { return new Rect(); }
		@Override protected void reset(Rect item) { item.setEmpty(); }
	};

	public static final Pool<Rect> RECT_POOL = rectPool;

	public static final Pool<RectF> rectFPool = new Pool<RectF>() {
		@Override protected RectF create() { return new RectF(); }
		@Override protected void reset(RectF item) { item.setEmpty(); }
	};

	public static final Pool<Paint> paintPool = new Pool<Paint>() {
		@Override protected Paint create() { return new Paint(); }
		@Override protected void reset(Paint item) { item.reset(); }
	};

	public static final Pool<PointF> pointPool = new Pool<PointF>() {
		@Override protected PointF create() { return new PointF(); }
		@Override protected void reset(PointF item) { item.set(0, 0); }
	};

	// ---- units

	private static DisplayMetrics metrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int dip2px(Context context, float dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics(context)));
	}

	public static int dp2px(Context context, float dp) {
		return dip2px(context, dp);
	}

	public static int dp2px(NodeHost host, float dp) {
		if (host.getScope() instanceof Context)
			return dip2px((Context) host.getScope(), dp);
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				android.content.res.Resources.getSystem().getDisplayMetrics()));
	}

	public static int dipToPx(Context context, float dip) {
		return dip2px(context, dip);
	}

	public static int dpToPx(Context context, float dp) {
		return dip2px(context, dp);
	}

	public static int dp(Context context, float dp) {
		return dip2px(context, dp);
	}

	public static float sp(Context context, float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics(context));
	}

	public static float spToPx(Context context, float sp) {
		return sp(context, sp);
	}

	// ---- screen and system values

	public static int getScreenWidth(Context context) {
		return metrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return metrics(context).heightPixels;
	}

	public static Point getScreenSize(Activity activity) {
		return new Point(getScreenWidth(activity), getScreenHeight(activity));
	}

	/** The screen size class of the configuration (small 1 ... xlarge 4). */
	public static int getScreenSize(Context context) {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static int getTouchSlop(Context context) {
		return ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public static int getScaledTouchSlop(Context context) {
		return getTouchSlop(context);
	}

	public static int getMinDistance(Context context) {
		return ViewConfiguration.get(context).getScaledPagingTouchSlop();
	}

	public static int getMaxDistance(Context context) {
		return Math.min(getScreenWidth(context), getScreenHeight(context)) / 4;
	}

	public static int getMaxOverScrollHeight(Context context) {
		return dip2px(context, 60);
	}

	public static Activity getActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	// ---- geometry

	/** The direction from a to b in degrees, -180..180, 0 pointing right and 90 down. */
	public static double getAngle(PointF a, PointF b) {
		return Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x));
	}

	/** Whether the line of a direction (either way along it) lies between min and max degrees. */
	public static boolean isAngleInRange(double angle, double min, double max) {
		double a = angle;
		while (a < min)
			a += 180;
		while (a >= min + 180)
			a -= 180;
		return a <= max;
	}

	private static void offsetOnScreen(Rect rect, View view, int sign) {
		if (view == null)
			return;
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		rect.offset(sign * location[0], sign * location[1]);
	}

	/** Maps a rect in screen coordinates into the view's coordinates. */
	public static void mapFromScreen(Rect rect, View view) {
		offsetOnScreen(rect, view, -1);
	}

	/** Maps a rect from one view's coordinates (null: the screen) into another's. */
	public static void transformRect(Rect rect, View from, View to) {
		offsetOnScreen(rect, from, 1);
		offsetOnScreen(rect, to, -1);
	}

	private static void mapPoint(PointF point, Matrix matrix) {
		float[] pts = { point.x, point.y };
		matrix.mapPoints(pts);
		point.set(pts[0], pts[1]);
	}

	/** Undoes the view's own transform (scale, rotation, translation) on a point. */
	public static void toLocalPoint(PointF point, View view) {
		Matrix inverse = new Matrix();
		if (view.getMatrix().invert(inverse))
			mapPoint(point, inverse);
	}

	/** Applies the view's own transform on a point; the reverse of toLocalPoint. */
	public static void toContentPoint(PointF point, View view) {
		mapPoint(point, view.getMatrix());
	}

	public static void toWindowPoint(PointF point, View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		point.offset(location[0], location[1]);
	}

	public static void drawDrawable(Canvas canvas, Drawable drawable, Rect rect, int gravity) {
		if (drawable == null)
			return;
		int w = drawable.getIntrinsicWidth() < 0 ? rect.width() : drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight() < 0 ? rect.height() : drawable.getIntrinsicHeight();
		Rect bounds = new Rect();
		Gravity.apply(gravity, w, h, rect, bounds);
		drawable.setBounds(bounds);
		drawable.draw(canvas);
	}

	public static void drawDrawableInRect(Canvas canvas, Drawable drawable, Rect rect, int gravity) {
		drawDrawable(canvas, drawable, rect, gravity);
	}

	public static CharSequence highlightKeyword(String text, String keyword, int color) {
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword))
			return text;
		SpannableString result = new SpannableString(text);
		String lower = text.toLowerCase(Locale.ROOT);
		String key = keyword.toLowerCase(Locale.ROOT);
		for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length()))
			result.setSpan(new ForegroundColorSpan(color), i, i + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return result;
	}

	// ---- running after layout or animation

	public static void runAfterLayout(final View view, final Runnable runnable) {
		if (view.isLaidOut() && !view.isLayoutRequested()) {
			runnable.run();
			return;
		}
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				runnable.run();
			}
		});
	}

	/** Runs a layout pass's work for the view (right away, on the calling thread). */
	public static void runForView(View view, Runnable runnable) {
		runnable.run();
	}

	public static void runAfterAnimation(View view, Runnable runnable) {
		Animation animation = view.getAnimation();
		if (animation != null && animation.hasStarted() && !animation.hasEnded())
			view.postDelayed(runnable, animation.getDuration());
		else
			runnable.run();
	}

	// ---- view animations; each runs onEnd (when not null) once it is over

	private static void start(View view, Animation animation, boolean fillAfter, final Runnable onEnd) {
		animation.setFillAfter(fillAfter);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation a) { }
			@Override public void onAnimationRepeat(Animation a) { }
			@Override public void onAnimationEnd(Animation a) {
				if (onEnd != null)
					onEnd.run();
			}
		});
		view.startAnimation(animation);
	}

	public static void animateAlpha(View view, float from, float to, int duration, boolean fillAfter, Runnable onEnd) {
		Animation animation = new AlphaAnimation(from, to);
		animation.setDuration(duration);
		start(view, animation, fillAfter, onEnd);
	}

	public static void fadeIn(View view, Runnable onEnd) {
		animateAlpha(view, 0f, 1f, ANIMATION_DURATION, false, onEnd);
	}

	public static void fadeOut(View view, Runnable onEnd) {
		animateAlpha(view, 1f, 0f, ANIMATION_DURATION, false, onEnd);
	}

	public static void animateShow(View view, Runnable onEnd) {
		fadeIn(view, onEnd);
	}

	public static void animateHide(View view, Runnable onEnd) {
		fadeOut(view, onEnd);
	}

	/** Moves a view by fractions of its own size, e.g. fromY -1 starts one height above. */
	public static void startTranslate(View view, float fromX, float toX, float fromY, float toY, int duration,
			boolean fillAfter, Runnable onEnd) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF,
				toX, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(duration);
		start(view, animation, fillAfter, onEnd);
	}

	public static void clearTranslate(View view, Runnable onEnd) {
		view.clearAnimation();
		if (onEnd != null)
			onEnd.run();
	}

	public static void animateShowTop(View view, Runnable onEnd) {
		startTranslate(view, 0f, 0f, -1f, 0f, ANIMATION_DURATION, false, onEnd);
	}

	public static void animateHideTop(View view, Runnable onEnd) {
		startTranslate(view, 0f, 0f, 0f, -1f, ANIMATION_DURATION, true, onEnd);
	}

	public static void animateShowBottom(View view, Runnable onEnd) {
		startTranslate(view, 0f, 0f, 1f, 0f, ANIMATION_DURATION, false, onEnd);
	}

	public static void animateHideBottom(View view, Runnable onEnd) {
		startTranslate(view, 0f, 0f, 0f, 1f, ANIMATION_DURATION, true, onEnd);
	}

	/**
	 * Scales the view (bounds in size) up to the largest size that keeps its shape within
	 * columns x rows, and leaves it there; the listener hears start (a), end (b) and cancel (c).
	 */
	public static void animateZoomIn(View view, com.a.a.a_2.a_3 listener, Rect bounds, int columns, int rows) {
		animateZoom(view, listener, 1f, fitScale(bounds, columns, rows));
	}

	/** Scales the view back from its zoomed-in size to its own. */
	public static void animateZoomOut(View view, com.a.a.a_2.a_3 listener, Rect bounds, int columns, int rows) {
		animateZoom(view, listener, fitScale(bounds, columns, rows), 1f);
	}

	private static float fitScale(Rect bounds, int columns, int rows) {
		if (bounds.isEmpty() || columns <= 0 || rows <= 0)
			return 1f;
		return Math.min((float) columns / bounds.width(), (float) rows / bounds.height());
	}

	private static void animateZoom(final View view, final com.a.a.a_2.a_3 listener, float from, float to) {
		ValueAnimator animator = ValueAnimator.ofFloat(from, to);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float scale = (Float) animation.getAnimatedValue();
				view.setScaleX(scale);
				view.setScaleY(scale);
			}
		});
		final com.a.a.a_2 wrapper = new com.a.a.a_2(animator);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationStart(Animator animation) { listener.a(wrapper); }
			@Override public void onAnimationCancel(Animator animation) { listener.c(wrapper); }
			@Override public void onAnimationEnd(Animator animation) { listener.b(wrapper); }
		});
		animator.start();
	}
}
