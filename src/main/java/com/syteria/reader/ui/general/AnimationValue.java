package com.syteria.reader.ui.general;

/**
 * A value a {@link Transition} animates a GL layer through: an alpha and a matrix.
 */
public abstract class AnimationValue {
	private float alpha;

	public AnimationValue(float alpha) {
		this.alpha = alpha;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	/** The 4x4 column-major matrix of this value. */
	public abstract float[] toMatrix();
}
