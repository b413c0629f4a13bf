package pl.droidsonroids.gif;

/**
 * Stand-in for android-gif-drawable's AnimationListener: told when a GIF finishes a loop.
 */
public interface AnimationListener {
	void onAnimationCompleted(int loopNumber);
}
