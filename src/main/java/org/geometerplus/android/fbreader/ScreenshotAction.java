/*
 * Takes a screenshot of the reader window and shows it in the crop view. run hides the control
 * view, waits 200 ms, then copies the window's drawing cache into a bitmap. That bitmap goes into
 * the crop view at 100 by 100 before the view is made visible.
 */
package org.geometerplus.android.fbreader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;

import com.velrevio.CropImageView;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.ui.android.R;

class ScreenshotAction extends ReaderAction {

    protected FBReader reader;
	ScreenshotAction(FBReader baseActivity, FBReaderApp fbreader) {
        super(baseActivity, fbreader);
         reader = baseActivity;
	}

	@Override
	protected void run(Object... params) {
		// 8 is View.GONE, so the controls are out of the picture before the capture.
		reader.controlView.setVisibility(8);
		Handler handler = new Handler();
		// The delay lets the window redraw without the controls before its drawing cache is read.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				View cv = reader.getWindow().getDecorView();
				cv.setDrawingCacheEnabled(true);
				cv.buildDrawingCache();
				Bitmap cBitmap = cv.getDrawingCache();
				// A separate copy of the cache bitmap is made, and nothing is shown when the cache
				// is null.
				Bitmap bitmap = cBitmap != null ? Bitmap.createBitmap(cBitmap) : null;
				if (bitmap != null) {
					CropImageView cropImageView = (CropImageView) reader
							.findViewById(R.id.cropImageView);
					BitmapDrawable bDrawable = new BitmapDrawable(bitmap);
					cropImageView.setImage(bDrawable, 100, 100);
					cropImageView.setVisibility(View.VISIBLE);
				}
			}
		}, 200);
	}

	
}
