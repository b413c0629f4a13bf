/*
 * One cell of a multi-callout: a frame that shows an image, a GIF or an audio animation supplied
 * by a CellListener, and fades out when tapped. The owner calls setListener before setContent,
 * because setContent asks the listener for the bitmap or GifDrawable. layoutAt positions and sizes
 * the cell. A tap on the content reports onPlaybackChanged(true), disables the view and runs a 200
 * ms fade. The fade then reports onVisibilityChanged(true, index). toggleGif restarts a GIF cell
 * from its first frame.
 */
package com.syteria.reader.ui.reading.multicallout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syteria.reader.domain.book.Callout;
import com.syteria.reader.ui.reading.QzeGifView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.AnimationListener;

public class QzMultiCalloutCellView extends FrameLayout implements View.OnTouchListener{

	/**
	 * The owner supplies each cell's content by index and hears about playback and removal.
	 */
	public interface CellListener{
		public Bitmap createImage(int index, int callId, Rect bounds);
		public void onVisibilityChanged(boolean visible, int index);
		public void onPlaybackChanged(boolean wasEnding);
		public GifDrawable createGif(int index);
	}
	
	private CellListener m_eventListener; 
	
	public QzMultiCalloutCellView(Context context){
		super(context);
	}
	
	/**
	 * Places the cell by translation and measures it exactly. For example, bounds (10, 20, 110,
	 * 70) put it at (10, 20) with size 100x50.
	 */
	public void layoutAt(Rect bounds){
		this.setX(bounds.left);
		this.setY(bounds.top);
		this.setLayoutParams(new LayoutParams(bounds.width(), bounds.height()));
		this.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
	}
	
	public void setListener(CellListener eventListener){
		m_eventListener = eventListener;
	}
	
	public Callout.CellType type;
	
	public void fadeOut(View view){
		if (m_eventListener  != null) m_eventListener.onPlaybackChanged(true);
		// A disabled view no longer gets its touch listener called, so a second tap cannot start
		// another fade.
		view.setEnabled(false);
		AlphaAnimation hideSelection = new AlphaAnimation(1, 0);
		hideSelection.setDuration(200);
		hideSelection.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				notifyRemoved();
			}
		});
		view.startAnimation(hideSelection);
	}
	
	public void toggleGif(boolean close){
		// reset rewinds to the first frame and start plays again. Playback stops once more when
		// the completion listener from setContent pauses it.
		if (type == Callout.CellType.QZMultiCalloutCellTypeGif && gifDrawable != null) {
			gifDrawable.reset();
			gifDrawable.start();
		}
	}
	
	private int index;
	
	private GifDrawable gifDrawable;
	
	public void prepare() {
		if (type == Callout.CellType.QZMultiCalloutCellTypeGif) {
			
		}
	}
	
	private void notifyRemoved(){
		if (m_eventListener  != null)
			m_eventListener.onVisibilityChanged(true, index);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// All three content types carry this tag, so any cell content reacts to taps.
		if ("imageview".equals(v.getTag())) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				return true;
			} else if (MotionEvent.ACTION_UP == event.getAction()) {
				fadeOut(v);
				return true;
			}
		}
		return false;
	}
	
	public View contentView;
	
	/**
	 * Stores index and type first so later callbacks report the right cell. When the listener
	 * gives no content, it returns before the touch listener is attached.
	 */
	public void setContent(Callout.CellType type, int callId, int index, Rect bounds){
		
		this.index = index;
		this.type = type;
		
		if (type == Callout.CellType.QZMultiCalloutCellTypeImage){			
			
			if (m_eventListener  == null) return;
			Bitmap bmp = m_eventListener.createImage(index, callId, bounds);
			if (bmp == null) return;
			ImageView imageView = new ImageView(getContext());
			imageView.setImageBitmap(bmp);
			imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// CENTER_INSIDE shows the whole image within the cell. GIF cells use CENTER_CROP to
			// fill the cell instead.
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.addView(imageView);
			contentView = imageView;
			imageView.setTag("imageview");
		}
		else if(type == Callout.CellType.QZMultiCalloutCellTypeGif){
			gifDrawable = m_eventListener.createGif(index);
			if (gifDrawable == null) return;
			// pause the gif as soon as it reports back
			gifDrawable.addAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationCompleted(int currentFrame) {
					// Pausing on completion leaves the last frame on screen until toggleGif resets
					// and restarts it.
					gifDrawable.pause();
				}
			});
			QzeGifView gifView = new QzeGifView(getContext());
			gifView.setImageDrawable(gifDrawable);
			gifView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			gifView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.addView(gifView);
			contentView = gifView;
			contentView.setTag("imageview");
		}
		else if(type == Callout.CellType.QZMultiCalloutCellTypeAudio){
			
			if (m_eventListener  == null) return;
			// The drawable is kept only in a local variable, so toggleGif does not touch audio
			// cells.
			GifDrawable gifDrawable = m_eventListener.createGif(index);
			if (gifDrawable == null) return;
			QzeGifView gifView = new QzeGifView(getContext());
			gifView.setX(0);
			gifView.setY(0);
			gifView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));						
			this.addView(gifView);
			gifView.setImageDrawable(gifDrawable);
			gifView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			contentView = gifView;
			contentView.setTag("imageview");
		}
		
		// Reached only when content was added, and the content view then receives taps.
		contentView.setOnTouchListener(this);
		
	}
	
}
