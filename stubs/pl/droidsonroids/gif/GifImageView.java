package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for android-gif-drawable's GifImageView: an ImageView that shows a GifDrawable set on
 * it (the drawable animates itself).
 */
public class GifImageView extends ImageView {
	public GifImageView(Context context) {
		super(context);
	}
}
