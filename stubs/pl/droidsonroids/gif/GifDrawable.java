package pl.droidsonroids.gif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-gif-drawable's GifDrawable, on the framework's ImageDecoder: the GIF plays
 * as an AnimatedImageDrawable, one loop at a time, so that its listeners hear each completed loop;
 * it plays from the start, pauses on its frame and is rewound by decoding it again. A GIF of one
 * frame is a still picture.
 */
public class GifDrawable extends Drawable implements Animatable {
	private final byte[] data;
	private final List<AnimationListener> listeners = new ArrayList<AnimationListener>();
	private Drawable frames;
	private boolean playing = true;
	private int loops = 0;
	private int alpha = 255;
	private ColorFilter colorFilter;

	public GifDrawable(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = stream.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		data = out.toByteArray();
		decode();
	}

	private void decode() throws IOException {
		frames = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
		frames.setCallback(new Callback() {
			@Override
			public void invalidateDrawable(Drawable who) {
				invalidateSelf();
			}

			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when) {
				scheduleSelf(what, when);
			}

			@Override
			public void unscheduleDrawable(Drawable who, Runnable what) {
				unscheduleSelf(what);
			}
		});
		frames.setBounds(getBounds());
		frames.setAlpha(alpha);
		frames.setColorFilter(colorFilter);
		if (frames instanceof AnimatedImageDrawable) {
			final AnimatedImageDrawable animated = (AnimatedImageDrawable) frames;
			animated.setRepeatCount(0);
			animated.registerAnimationCallback(new Animatable2.AnimationCallback() {
				@Override
				public void onAnimationEnd(Drawable drawable) {
					if (drawable != frames) {
						return;
					}
					loops++;
					for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
						listener.onAnimationCompleted(loops - 1);
					}
					if (playing) {
						animated.start();
					}
				}
			});
			if (playing) {
				animated.start();
			}
		}
	}

	public void addAnimationListener(AnimationListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		frames.setBounds(bounds);
	}

	@Override
	public void draw(Canvas canvas) {
		frames.draw(canvas);
	}

	@Override
	public int getIntrinsicWidth() {
		return frames.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return frames.getIntrinsicHeight();
	}

	@Override
	public void start() {
		playing = true;
		if (frames instanceof AnimatedImageDrawable) {
			((AnimatedImageDrawable) frames).start();
		}
	}

	@Override
	public void stop() {
		pause();
	}

	/** Stops the loops and lets go of the frames' callback; the drawable is not drawn again. */
	public void recycle() {
		pause();
		frames.setCallback(null);
	}

	/** Stops on the frame shown. */
	public void pause() {
		playing = false;
		if (frames instanceof AnimatedImageDrawable) {
			((AnimatedImageDrawable) frames).stop();
		}
	}

	/** Goes back to the first frame. */
	public void reset() {
		if (frames instanceof AnimatedImageDrawable) {
			((AnimatedImageDrawable) frames).stop();
			try {
				decode();
			} catch (IOException e) {
				// the data decoded once already
			}
		}
		invalidateSelf();
	}

	public boolean isPlaying() {
		return playing;
	}

	@Override
	public boolean isRunning() {
		return playing;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		frames.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		this.colorFilter = colorFilter;
		frames.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
