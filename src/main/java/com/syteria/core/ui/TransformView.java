/*
 * Lays out children in a frame and keeps a transform state for each child in a weak map, so a
 * child's entry goes away once the view is no longer referenced. applyTransform and animateTo both
 * copy the given transform into the stored state, set the pivot from its fractions, and then
 * either set the view properties at once or run the view's property animator. Children are not
 * clipped, so a moved or scaled child can draw outside the frame.
 */
package com.syteria.core.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

/**
 * A frame whose children each carry a transform (translation, rotation, scale and alpha about a
 * pivot given as a fraction of the child's size), set at once or animated.
 */
public class TransformView extends FrameLayout {
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public LayoutParams(int width, int height, int gravity) {
			super(width, height, gravity);
		}
	}

	/** A target transform: alpha, translation, rotation (degrees) and scale. */
	public static class Transform {
		public float alpha = 1f;
		public float translateX = 0f;
		public float translateY = 0f;
		public float rotation = 0f;
		public float scaleX = 1f;
		public float scaleY = 1f;

		public Transform() {
		}

		public Transform(float alpha, float translateX, float translateY) {
			this.alpha = alpha;
			this.translateX = translateX;
			this.translateY = translateY;
		}

		/**
		 * Chains to the three-value constructor for alpha and translation and then sets rotation
		 * and scale.
		 */
		public Transform(float alpha, float translateX, float translateY, float rotation, float scaleX, float scaleY) {
			this(alpha, translateX, translateY);
			this.rotation = rotation;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}
	}

	/** A child's transform together with its pivot (fractions of the child's size). */
	public static class TransformState extends Transform {
		public float pivotX = 0.5f;
		public float pivotY = 0.5f;

		public TransformState() {
		}

		/**
		 * Copies every field, pivot included, so changing the copy leaves the original untouched.
		 */
		public TransformState(TransformState other) {
			super(other.alpha, other.translateX, other.translateY, other.rotation, other.scaleX, other.scaleY);
			pivotX = other.pivotX;
			pivotY = other.pivotY;
		}

		public void setPivot(float x, float y) {
			pivotX = x;
			pivotY = y;
		}

		public void setRotation(float degrees) {
			rotation = degrees;
		}

		public float getRotation() {
			return rotation;
		}
	}

	/**
	 * Weak keys: a state lasts only while something else still refers to its child view.
	 */
	private final WeakHashMap<View, TransformState> states = new WeakHashMap<View, TransformState>();

	public TransformView(Context context) {
		super(context);
		setClipChildren(false);
	}

	public TransformState getTransformState(View child) {
		// Made the first time a child is asked for, with defaults of alpha 1, no translation or
		// rotation, scale 1 and a centred pivot.
		TransformState state = states.get(child);
		if (state == null) {
			state = new TransformState();
			states.put(child, state);
		}
		return state;
	}

	/**
	 * A plain Transform keeps the stored pivot; only a TransformState replaces it. The stored
	 * object itself is changed and returned.
	 */
	private TransformState merge(View child, Transform transform) {
		TransformState state = getTransformState(child);
		if (transform instanceof TransformState) {
			state.setPivot(((TransformState) transform).pivotX, ((TransformState) transform).pivotY);
		}
		state.alpha = transform.alpha;
		state.translateX = transform.translateX;
		state.translateY = transform.translateY;
		state.rotation = transform.rotation;
		state.scaleX = transform.scaleX;
		state.scaleY = transform.scaleY;
		return state;
	}

	private static void pivot(final View child, final TransformState state) {
		// The fractions are multiplied by the current size: a pivot of 0.5 on a child 200 pixels
		// wide is 100.
		child.setPivotX(state.pivotX * child.getWidth());
		child.setPivotY(state.pivotY * child.getHeight());
		// A child that has not been laid out has width 0, so the pivot is set again from a posted
		// runnable that runs later on the view's thread. Only the width is checked.
		if (child.getWidth() == 0) {
			child.post(new Runnable() {
				@Override
				public void run() {
					child.setPivotX(state.pivotX * child.getWidth());
					child.setPivotY(state.pivotY * child.getHeight());
				}
			});
		}
	}

	/** Sets a child's transform at once. */
	public void applyTransform(View child, Transform transform) {
		TransformState state = merge(child, transform);
		// Stops any running animation so it cannot overwrite the values set below; an animation
		// stopped this way calls its onCancel callback.
		child.animate().cancel();
		pivot(child, state);
		child.setAlpha(state.alpha);
		child.setTranslationX(state.translateX);
		child.setTranslationY(state.translateY);
		child.setRotation(state.rotation);
		child.setScaleX(state.scaleX);
		child.setScaleY(state.scaleY);
	}

	/**
	 * Passing a TransformState means its pivot replaces the stored one.
	 */
	public void apply(View child, TransformState state) {
		applyTransform(child, state);
	}

	/** Animates a child to a transform; onEnd runs when it gets there, onCancel if it is stopped. */
	public void animateTo(View child, Transform transform, int duration, final Runnable onEnd, final Runnable onCancel) {
		TransformState state = merge(child, transform);
		pivot(child, state);
		ViewPropertyAnimator animator = child.animate().setDuration(duration).alpha(state.alpha)
				.translationX(state.translateX).translationY(state.translateY).rotation(state.rotation)
				.scaleX(state.scaleX).scaleY(state.scaleY);
		animator.setListener(new AnimatorListenerAdapter() {
			// The animator reports an end after a cancel as well, and this flag keeps onEnd from
			// running in that case.
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
				if (onCancel != null) {
					onCancel.run();
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled && onEnd != null) {
					onEnd.run();
				}
			}
		});
		animator.start();
	}

	/**
	 * Same animation without callbacks; the state's pivot is applied too.
	 */
	public void animateTo(View child, TransformState state, int duration) {
		animateTo(child, state, duration, null, null);
	}
}
