package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-gif-drawable's GifDrawable, on the framework's android.graphics.Movie: it
 * plays the GIF's frames by time while started, tells its listeners each time a loop completes,
 * and shows the first frame as a still picture where Movie can't decode the data.
 */
public class GifDrawable extends Drawable implements Animatable {
	private final Movie movie;
	private final Bitmap still;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final List<AnimationListener> listeners = new ArrayList<AnimationListener>();
	private boolean playing = true;
	private long startTime = SystemClock.uptimeMillis();
	private long position = 0;
	private int loops = 0;

	public GifDrawable(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = stream.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		byte[] data = out.toByteArray();
		Movie decoded = Movie.decodeByteArray(data, 0, data.length);
		movie = decoded != null && decoded.width() > 0 ? decoded : null;
		still = movie == null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
		if (movie == null && still == null) {
			throw new IOException("not a GIF image");
		}
	}

	public void addAnimationListener(AnimationListener listener) {
		listeners.add(listener);
	}

	private int duration() {
		return movie == null ? 0 : movie.duration();
	}

	/** Playing time within the current loop, counting completed loops on the way. */
	private long currentPosition() {
		if (playing) {
			position = SystemClock.uptimeMillis() - startTime;
		}
		int duration = duration();
		if (duration > 0 && position >= duration) {
			int done = (int) (position / duration);
			position %= duration;
			startTime = SystemClock.uptimeMillis() - position;
			for (int i = 0; i < done; i++) {
				loops++;
				for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
					listener.onAnimationCompleted(loops - 1);
				}
			}
		}
		return position;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int width = getIntrinsicWidth();
		int height = getIntrinsicHeight();
		if (width <= 0 || height <= 0 || bounds.isEmpty()) {
			return;
		}
		int save = canvas.save();
		canvas.translate(bounds.left, bounds.top);
		canvas.scale((float) bounds.width() / width, (float) bounds.height() / height);
		if (movie != null) {
			movie.setTime((int) currentPosition());
			movie.draw(canvas, 0, 0, paint);
		} else {
			canvas.drawBitmap(still, 0, 0, paint);
		}
		canvas.restoreToCount(save);
		if (playing && duration() > 0) {
			scheduleSelf(new Runnable() {
				@Override
				public void run() {
					invalidateSelf();
				}
			}, SystemClock.uptimeMillis() + 16);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return movie != null ? movie.width() : still.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return movie != null ? movie.height() : still.getHeight();
	}

	@Override
	public void start() {
		if (!playing) {
			playing = true;
			startTime = SystemClock.uptimeMillis() - position;
			invalidateSelf();
		}
	}

	@Override
	public void stop() {
		pause();
	}

	public void pause() {
		if (playing) {
			currentPosition();
			playing = false;
		}
	}

	/** Rewinds to the first frame. */
	public void reset() {
		position = 0;
		startTime = SystemClock.uptimeMillis();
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
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
