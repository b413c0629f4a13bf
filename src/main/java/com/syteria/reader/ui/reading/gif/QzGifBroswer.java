/*
 * Shows one GIF page at the page's own pixel size: a gif view fills the frame and a tap-mark image
 * is centered on top of it. The constructor only measures the frame and builds the children.
 * showGif must run afterwards to attach the page's GifDrawable and apply the display mode. In
 * click mode the gif waits paused; tapping the mark or the gif starts it and fades the mark out,
 * tapping the gif again pauses it, and resetCenterImage brings the mark back. The zoom image is
 * set up but never added to the frame.
 */
package com.syteria.reader.ui.reading.gif;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.domain.book.GifPage;
import com.syteria.reader.ui.reading.QzeGifView;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

public class QzGifBroswer extends FrameLayout implements View.OnTouchListener{

	public QzGifBroswer(Context context, GifPage pageInfo) {
		super(context);
		setup(pageInfo);
	}

	public void release(){

	}
	
	private QzeGifView gifView;
	private ImageView centerImageView;
	private ImageView zoomImageView;
	
	private GifDrawable gifDrawable = null;
	/**
	 * This is the gap in dp between the zoom image and the bottom-right corner, converted to
	 * pixels with DensityUtil.dip2px.
	 */
	private final int zoomMarginDp = 15;
	private final String centerTag = "centerImage";
	private final String zoomTag = "fangda";
	private GifPage pageInfo;
	private boolean ready;
	private QzeGifView.GifShowMode showMode;
	
	private void setup(GifPage pageInfo){
		// This stays false until showGif runs, so taps on the mark before then never reach the
		// still-null gifDrawable.
		ready = false;
		
		int width = pageInfo.getWidth();
		int height = pageInfo.getHeight();
		// Measuring first makes getMeasuredWidth and getMeasuredHeight return the page size, which
		// the overlay positions below depend on.
		this.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		
		this.pageInfo = pageInfo;
		LayoutParams layoutParams;
		
		//gifView
		gifView =new QzeGifView(getContext());
		gifView.setX(0);
		gifView.setY(0);	
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		gifView.setLayoutParams(layoutParams);
		this.addView(gifView);
		
		//centerImage
		Drawable centerDrawable = this.getResources().getDrawable(R.drawable.image_reading_tap_mark_gif);
		int centerImageWidth = centerDrawable.getIntrinsicWidth();
		int centerImageHeight = centerDrawable.getIntrinsicHeight();
		Rect centerImageRect = new Rect();
		// This centers the mark: a 600x400 page with a 100x100 mark puts it at left 250, top 150.
		centerImageRect.left = (this.getMeasuredWidth()-centerImageWidth)/2;
		centerImageRect.top = (this.getMeasuredHeight()-centerImageHeight)/2;
		centerImageRect.right = centerImageRect.left+centerImageWidth;
		centerImageRect.bottom = centerImageRect.top+centerImageHeight;
		
		centerImageView = new ImageView(getContext());
		centerImageView.setImageDrawable(centerDrawable);
		centerImageView.setX(centerImageRect.left);
		centerImageView.setY(centerImageRect.top);
		layoutParams = new LayoutParams(centerImageRect.width(), 
				centerImageRect.height());
		centerImageView.setLayoutParams(layoutParams);
		this.addView(centerImageView);
		centerImageView.setTag(centerTag);
		centerImageView.setOnTouchListener(this);
		
		//zoomImageView (not added to the layout)
		Drawable zoomDrawable  = this.getResources().getDrawable(R.drawable.button_reading_gif_fangda);	
		int zoomImageWidth = zoomDrawable.getIntrinsicWidth();
		int zoomImageHeight = zoomDrawable.getIntrinsicHeight();
		Rect zoomImageRect = new Rect();
		// This places the image at the bottom right: a page width of 600, an image width of 80 and
		// a 30 px margin give left 490.
		zoomImageRect.left = this.getMeasuredWidth()-zoomImageWidth-DensityUtil.dip2px(getContext(), zoomMarginDp);
		zoomImageRect.top= this.getMeasuredHeight()-zoomImageHeight-DensityUtil.dip2px(getContext(), zoomMarginDp);
		zoomImageRect.right = zoomImageRect.left+zoomImageWidth;
		zoomImageRect.bottom = zoomImageRect.top+zoomImageHeight;
		
		zoomImageView = new ImageView(getContext());
		zoomImageView.setImageDrawable(zoomDrawable);
		zoomImageView.setX(zoomImageRect.left);	
		zoomImageView.setY(zoomImageRect.top);	
		layoutParams = new LayoutParams(zoomImageRect.width(), 
				zoomImageRect.height());
		zoomImageView.setLayoutParams(layoutParams);		
		
		zoomImageView.setTag(zoomTag);
		zoomImageView.setOnTouchListener(this);	
		
		// Page model 0 maps to static, 1 maps to click, and any other value maps to unknown.
		int action = pageInfo.getModel();
		if(action == 0){
			showMode = QzeGifView.GifShowMode.QZE_SHOW_GIF_STATIC;
		}else if(action == 1){
			showMode = QzeGifView.GifShowMode.QZE_SHOW_GIF_CLICK;					
		}else{
			showMode = QzeGifView.GifShowMode.QZE_SHOW_GIF_UNKNOW;
		}		
	}

	public void showGif(){
		gifDrawable = pageInfo.getGif();
		gifView.setImageDrawable(gifDrawable);
		gifView.setScaleType(ImageView.ScaleType.CENTER_CROP);		
		ready = true;
		
		// The switch uses the enum's numeric value: 1 enables click toggling, 0 and 2 hide both
		// overlays, and any other value leaves them as built.
		int value = showMode.getValue(); 
		switch (value) {
		case 1:
			setupClickToggle();
			break;
		case 0:
		case 2:
			centerImageView.setVisibility(View.GONE);
			zoomImageView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	private void setupClickToggle(){
		// The gif is paused at once so playback waits for a tap. The listener pauses it again
		// after each completed loop, so every start runs only until the current loop ends.
		gifDrawable.pause();
		gifDrawable.addAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationCompleted(int loopNumber) {
				gifDrawable.pause();
			}
		});

		gifView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(gifDrawable.isPlaying()){
					gifDrawable.pause();
				}else{
					gifDrawable.start();
					if(centerImageView.getVisibility() == View.VISIBLE ){
						fadeOutView(centerImageView);  
					}
				}
			}
		});		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The mark consumes ACTION_DOWN because a view only receives the later ACTION_UP of a
		// gesture whose down it accepted.
		if(centerTag.equals(v.getTag())){
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				return true;
			}
			if(MotionEvent.ACTION_UP == event.getAction()){
				// Before showGif runs, the tap is swallowed without starting anything.
				if(ready == true){
					gifDrawable.start();
					fadeOutView(centerImageView);
				}
				return true;
			}
		}else {
			if(zoomTag.equals(v.getTag())){
			}		
		}		
		return false;
	}

	private void fadeOutView(final ImageView view){
		AlphaAnimation anim = new AlphaAnimation(1.0f,0.0f);
		// After the 200 ms fade the view is set GONE, because an AlphaAnimation without fill-after
		// would restore full opacity when it ends.
		anim.setDuration(200);
		anim.setAnimationListener(new Animation.AnimationListener() {	
			@Override
			public void onAnimationStart(Animation animation) {
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				hideView(view);
			}
		});
		view.startAnimation(anim);		
	}
	
	protected void hideView(ImageView view) {
		view.setVisibility(View.GONE);	
	}

	public void resetCenterImage(){		
		// Only click mode has a mark to restore, and a null gifDrawable means showGif has not run
		// yet.
		if(showMode == QzeGifView.GifShowMode.QZE_SHOW_GIF_CLICK){
			if(gifDrawable == null){
				return ;
			}
			centerImageView.setVisibility(View.VISIBLE);
			if (gifDrawable.isPlaying()) {
				gifDrawable.pause();
			}
		}
	}

}
