/*
 * A frame over a 3D model region of a page, with the model's poster image as background, a centred
 * play button and a loading spinner. setupViews must run before touches or state changes, because
 * it creates the children that setCurrentState uses. Releasing the play button shows the spinner,
 * stops any earlier load and asks the shared ModelCache to load this model. On failure the play
 * button comes back with a toast, and a ready cache changes nothing in this view. cancelLoad stops
 * the shared cache's running task.
 */
package com.syteria.reader.ui.reading.modelof3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.domain.book.ModelSource;
import com.syteria.reader.ui.reading.ReadingFeature;
import com.syteria.reader.ui.reading.multicallout.MediaCache;
import com.syteria.util.CommonUtils;

public class Qz3dFrameLayout extends FrameLayout implements View.OnTouchListener {

	private ImageView playButton;
	private ProgressBar progressBar;
	
	private int screenWidth;
	private int screenHeight;
	private Rect bounds;
	private int playWidth;
	private int playHeight;
	private int pauseWidth;
	private int pauseHeight;
	
	
	private boolean enabled;
	private final int STATE_PLAY = 1000;
	private final int STATE_LOADING = 1001;
	private final int STATE_HIDDEN = 1002;
	private final String PLAY_TAG = "playbtn";
	private String text = "";

	private ReadingFeature modelCache;
	private ModelSource modelInfoSet;
	
	public Qz3dFrameLayout(Context context, Rect modelBounds, ModelSource modelInfoSet) {
		super(context);
		// The ReadingFeature of the host context is what ModelCache uses as host to read model
		// bytes through its page drawable.
		modelCache = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class);
		this.modelInfoSet = modelInfoSet;
		this.bounds = modelBounds;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		this.enabled = true;
		byte[] bgImageData = modelInfoSet.getData();
		// With no poster data the layout keeps its default background.
		if (bgImageData != null && bgImageData.length > 0) {
			Bitmap bmp = BitmapFactory.decodeByteArray(bgImageData, 0, bgImageData.length);
			BitmapDrawable background = new BitmapDrawable(bmp);
			this.setBackground(background);
		}
	}
	
	public void setupViews () {
		
		Drawable d = getResources().getDrawable(R.drawable.threed_play_normal);
		playButton = new ImageView(getContext());
		playButton.setBackgroundDrawable(d);
		playWidth = d.getIntrinsicWidth();
		playHeight = d.getIntrinsicHeight();
		// Centred in the bounds' size with integer division. For example, bounds of 400x300 and an
		// 80x80 drawable give x = 160 and y = 110.
		playButton.setX(this.bounds.width() / 2 - playWidth / 2);
		playButton.setY(this.bounds.height() / 2 - playHeight / 2);
		LayoutParams playParams = new LayoutParams(d.getIntrinsicWidth(), d.getIntrinsicHeight());
		playButton.setLayoutParams(playParams);
		// Measured explicitly at the drawable's intrinsic size so it has that size before the
		// first layout pass.
		playButton.measure(MeasureSpec.makeMeasureSpec(d.getIntrinsicWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(d.getIntrinsicHeight(), MeasureSpec.EXACTLY));
		this.addView(playButton);
		playButton.setTag(PLAY_TAG);
		playButton.setOnTouchListener(this);
		
		progressBar = new ProgressBar(getContext());
		// The spinner is centred by gravity rather than by set coordinates.
		LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		progressBar.setLayoutParams(progressParams);
		this.addView(progressBar);
		
		setCurrentState(STATE_PLAY);
		
		// Only the pause drawable's size is recorded here; no pause view is created.
		d = getResources().getDrawable(R.drawable.pause);
		pauseWidth = d.getIntrinsicWidth();
		pauseHeight = d.getIntrinsicHeight();
	}
	
	/**
	 * Any value other than the three states leaves both views as they are.
	 */
	private void setCurrentState(int state) {
		switch (state) {
		case STATE_PLAY:
			playButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			break;
		case STATE_LOADING:
			playButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			break;
		case STATE_HIDDEN:
			playButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (PLAY_TAG.equals(v.getTag())) {
			// Returning true on ACTION_DOWN keeps the later events of the gesture coming to this
			// listener. ACTION_CANCEL only restores the image and falls through to false.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				playButton.setBackgroundResource(R.drawable.threed_play_pressed);
				return true;
			} else if (MotionEvent.ACTION_UP == event.getAction()) {
				playButton.setBackgroundResource(R.drawable.threed_play_normal);
				loadModel();
				return true;
			} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
				playButton.setBackgroundResource(R.drawable.threed_play_normal);
			}
		}
		return false;
	}
	
	private void loadModel() {
		setCurrentState(STATE_LOADING);
		// The earlier task is cancelled before load replaces the shared fields, so its onCancelled
		// guard sees it is stale and deletes nothing.
		ModelCache.getInstance().cancel();
		ModelCache.getInstance().load(modelInfoSet, modelCache, new MediaCache.MediaCacheListener() {
			
			@Override
			public void onProgress(int progress) {
				
			}
			
			// Runs on the UI thread via the task's onPostExecute.
			@Override
			public void onLoadFailed() {
				setCurrentState(STATE_PLAY);
				CommonUtils.showToast(getContext(), "文件读取失败");
			}
			
			@Override
			public void onCacheReady() {
			}
		});
	}

	/**
	 * Stops whichever task the shared cache is running, even one started by another layout.
	 */
	public void cancelLoad () {
		ModelCache.getInstance().cancel();
	}
}
