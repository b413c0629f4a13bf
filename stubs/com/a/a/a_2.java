package com.a.a;

import android.animation.Animator;

/**
 * Stand-in for the obfuscated animator library class com.a.a.a_2 (an animator handle with its
 * listener a_3). It wraps the framework's android.animation.Animator.
 */
public class a_2 {
	/** Animation listener: a on start, b on end, c on cancel. */
	public interface a_3 {
		void a(a_2 animator);

		void b(a_2 animator);

		void c(a_2 animator);
	}

	private final Animator animator;

	public a_2(Animator animator) {
		this.animator = animator;
	}

}
