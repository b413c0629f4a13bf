package com.syteria.reader.ui.reading;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.syteria.kernel.QzAnimationinInfo;
import com.syteria.reader.domain.book.AnimationFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * One layer of a page's image animation: the layer's image, which moves through its slide
 * steps, fades through its fade steps, and is dragged sideways by the reader through its flip
 * steps (scrolling the image; getCurX is the image's offset, negative once moved left).
 */
public class QzAnimationImageView extends ImageView {
	public interface OnOrderChangeListener {
		void hidePanMark();

		/** Which side the flip image can be dragged to next. */
		void onOrderChanged(boolean panMarkOnLeft);
	}

	public final ArrayList<QzAnimationinInfo> slideFrames = new ArrayList<QzAnimationinInfo>();
	public final ArrayList<QzAnimationinInfo> flipFrames = new ArrayList<QzAnimationinInfo>();
	public final ArrayList<QzAnimationinInfo> fadeFrames = new ArrayList<QzAnimationinInfo>();
	private final List<QzAnimationinInfo> steps = new ArrayList<QzAnimationinInfo>();
	private final RectF firstFrame = new RectF();
	private OnOrderChangeListener orderChangeListener = null;
	private Animator running = null;

	public QzAnimationImageView(Context context, AnimationFrame layer, Rect bounds) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
		Bitmap bitmap = layer.getItem() == null ? null : layer.getItem().getBitmap();
		if (bitmap != null) {
			setImageBitmap(bitmap);
		}
		Rect itemRect = layer.getItem() == null ? null : layer.getItem().getRect();
		if (itemRect != null) {
			firstFrame.set(itemRect);
			firstFrame.offset(-bounds.left, -bounds.top);
		} else {
			firstFrame.set(0, 0, bounds.width(), bounds.height());
		}
		QzAnimationinInfo[] infos = layer.getAnimations();
		for (int i = 0; infos != null && i < infos.length; i++) {
			steps.add(infos[i]);
			if (infos[i].mType == 1) {
				flipFrames.add(infos[i]);
			} else if (infos[i].mType == 2) {
				fadeFrames.add(infos[i]);
			} else {
				slideFrames.add(infos[i]);
			}
		}
	}

	/**
	 * Where the layer starts (left, top) and its size (right, bottom), as the frame layout reads it:
	 * it places the view at left, top and sizes it right by bottom (the spelling is the callers').
	 */
	public RectF getFristFrameRect() {
		return new RectF(firstFrame.left, firstFrame.top, firstFrame.width(), firstFrame.height());
	}

	public void setOnOrderChangeListener(OnOrderChangeListener listener) {
		orderChangeListener = listener;
	}

	/** Plays the slide and fade steps in order; onEnd runs when they are done. */
	public void play(final Runnable onEnd) {
		playFromStart(true, onEnd);
	}

	/** Plays the steps from the first one, forward or in reverse order. */
	public void playFromStart(boolean forward, final Runnable onEnd) {
		if (running != null) {
			running.cancel();
		}
		List<Animator> animators = new ArrayList<Animator>();
		List<QzAnimationinInfo> ordered = new ArrayList<QzAnimationinInfo>(steps);
		if (!forward) {
			java.util.Collections.reverse(ordered);
		}
		for (QzAnimationinInfo step : ordered) {
			if (step.mType == 1) {
				continue;
			}
			Animator animator;
			if (step.mType == 2) {
				animator = ObjectAnimator.ofFloat(this, "alpha", step.mAlpha);
			} else {
				AnimatorSet move = new AnimatorSet();
				move.playTogether(ObjectAnimator.ofFloat(this, "x", step.mFrameRect.left),
						ObjectAnimator.ofFloat(this, "y", step.mFrameRect.top));
				animator = move;
			}
			animator.setDuration(Math.max(0, step.mDuration));
			animators.add(animator);
		}
		if (!flipFrames.isEmpty() && orderChangeListener != null) {
			orderChangeListener.onOrderChanged(getCurX() < 0);
		}
		AnimatorSet sequence = new AnimatorSet();
		sequence.playSequentially(animators);
		sequence.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				running = null;
				if (onEnd != null) {
					onEnd.run();
				}
			}
		});
		running = sequence;
		sequence.start();
	}

	public void playOnce(Runnable onEnd) {
		play(onEnd);
	}

	/** Back to the first frame. */
	public void reset() {
		if (running != null) {
			running.cancel();
			running = null;
		}
		setX(firstFrame.left);
		setY(firstFrame.top);
		setAlpha(1f);
		scrollTo(0, 0);
	}

	public int getCurX() {
		return -getScrollX();
	}

	public void setCurX(int x) {
		scrollTo(-x, getScrollY());
		if (orderChangeListener != null && !flipFrames.isEmpty()) {
			orderChangeListener.onOrderChanged(x < 0);
		}
	}

	public int getCurY() {
		return -getScrollY();
	}

	/** Scrolls the image so that (x, y) of it is at the view's origin. */
	public void moveTo(int x, int y) {
		scrollTo(x, -y);
	}
}
