package com.a.a;

/**
 * Stand-in for the animator class of the animation library the reader was built with (here under
 * its shortened name com.a.a.a_2): it wraps a framework android.animation.Animator. a_3 is its
 * listener: a = started, b = ended, c = cancelled.
 */
public class a_2 {

	public interface a_3 {
		void a(a_2 animator);

		void b(a_2 animator);

		void c(a_2 animator);
	}

	private final android.animation.Animator animator;

	public a_2(android.animation.Animator animator) {
		this.animator = animator;
	}

}
