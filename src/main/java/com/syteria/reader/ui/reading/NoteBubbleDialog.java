/*
 * Shows a note in a floating speech-bubble dialog pointed at highlighted text. The constructor
 * inflates the bubble, puts the note layout in its centre and picks background and arrow drawables
 * by night mode. showNoteContent then wraps a caller's view in a scroll area capped at a third of
 * the screen height, and highlightRects positions the bubble against the given rectangles and
 * shows the dialog. A touch that reaches the dialog itself closes it on release, and dismiss runs
 * an optional callback afterwards.
 */
package com.syteria.reader.ui.reading;

import android.graphics.Color;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qanzone.readercore.R;
import com.syteria.core.ui.LinearScrollView;
import com.syteria.reader.ui.general.BalloonDialog;
import com.syteria.reader.ui.general.BubbleFloatingView;
import com.syteria.util.CommonUtils;

public class NoteBubbleDialog extends BalloonDialog {
    
    private Runnable dismissCallback;

    /**
     * Night and day modes use the same padding and differ only in the background and arrow
     * drawables; the cast of the centre view requires reading__note_view to have a ViewGroup root.
     */
    public NoteBubbleDialog(Context context, ReadingFeature control) {
        super(context, true);
        
        this.readingContext = control;
        bubbleView = (BubbleFloatingView)LayoutInflater.from(context).inflate(R.layout.general__bubble_floating_view, null);
        setContentView(bubbleView);
        
        bubbleView.setCenterViewResource(R.layout.reading__note_view);
        contentContainer =  ( ViewGroup) bubbleView.getCenterView();
        if(this.readingContext.isNightMode()) {
            contentContainer.setBackgroundResource(R.drawable.reading__shared__floating_background2);
            bubbleView.setBubblePadding(
                    CommonUtils.dp2px(getContext(), 13.75f),
                    CommonUtils.dp2px(getContext(), 7.75f),
                    CommonUtils.dp2px(getContext(), 13.75f),
                    CommonUtils.dp2px(getContext(), 10.75f)
                    );
            bubbleView.setUpArrow(R.drawable.reading__shared__floating_top_pointer2);
            bubbleView.setDownArrow(R.drawable.reading__shared__floating_bottom_pointer2);
        } else {
            contentContainer.setBackgroundResource(R.drawable.reading__shared__floating_background1);
            bubbleView.setBubblePadding(
                    CommonUtils.dp2px(getContext(), 13.75f),
                    CommonUtils.dp2px(getContext(), 7.75f),
                    CommonUtils.dp2px(getContext(), 13.75f),
                    CommonUtils.dp2px(getContext(), 10.75f)
                    );
            bubbleView.setUpArrow(R.drawable.reading__shared__floating_top_pointer1);
            bubbleView.setDownArrow(R.drawable.reading__shared__floating_bottom_pointer1);
        }
    }
    
    /**
     * Same as the two-argument form, plus a click listener on the note container so taps on the
     * note area go to the caller's listener.
     */
    public NoteBubbleDialog(Context context, android.view.View.OnClickListener listener, ReadingFeature control) {
        this(context, control);
        contentContainer.setOnClickListener(listener);
    }

	/**
	 * Consumes the down event so the matching up arrives here, and closes the dialog on that up;
	 * other actions get the default handling.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent e) {
	    switch(e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            return true;
        case MotionEvent.ACTION_UP:
            dismiss();
            return true;
	    }
	    
	    return super.onTouchEvent(e);
    }

    /**
     * Bubble frame holding the arrows and the centre view; contentContainer is that centre view,
     * and scrollView is rebuilt on each showNoteContent call.
     */
    private BubbleFloatingView bubbleView;
	private ViewGroup contentContainer;
	private final ReadingFeature readingContext;
	private LinearScrollView scrollView;
	
	/**
	 * Replaces whatever the container held with a new vertical scroll view, padded 8 dp on each
	 * side, that wraps contentView.
	 */
	public void showNoteContent(View contentView, int viewWidth, int viewLength, boolean shouldBubbleDown) {
	    
	    scrollView=new LinearScrollView(getContext());
            scrollView.setFadingEdgeLength(0);
            scrollView.setClipChildren(true);
            scrollView.setBackgroundColor(Color.TRANSPARENT);
            scrollView.setPadding(CommonUtils.dp2px(getContext(), 8.0f), 0, CommonUtils.dp2px(getContext(), 8.0f), 0);
            scrollView.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(contentView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            scrollView.setContent(contentView, shouldBubbleDown);

	    contentContainer.removeAllViews();
	    // The cap comes from the display height: at 1920 pixels it is 640, so a viewLength of 800
	    // gets a 640-pixel-high scroll area while 500 lets the area wrap its content.
	    DisplayMetrics dm = new DisplayMetrics();  
	    getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    // content taller than a third of the screen gets a fixed-height scroll area
	    if(viewLength > dm.heightPixels/3)
	        contentContainer.addView(scrollView, LinearLayout.LayoutParams.WRAP_CONTENT, dm.heightPixels/3);
	    else
	        contentContainer.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

    /**
     * Places the bubble against the given rectangles before showing, and shows only if not already
     * visible, so a later call just moves an open bubble.
     */
    public void highlightRects(Rect[] rects) {
        bubbleView.showAt(rects, true,500);
        if(!isShowing())
            show();
    }
    
    public void setDismissCallback(Runnable cb) {
        this.dismissCallback = cb;
    }

    /**
     * The callback is read into a local and run after the dialog is dismissed; with no callback
     * set, dismissing behaves as in the base dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        Runnable callback = dismissCallback;
        if (callback != null) {
            callback.run();
        }
    }
}
