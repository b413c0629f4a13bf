/*
 * A frame for one callout point that carries its order, crop rect, title and text, media and link
 * info, cell type, view references and display flags in public fields other code sets. The bounds
 * constructor places it at the bounds' top-left corner and measures it to their size. The plain
 * constructor leaves placement to the caller.
 */
package com.syteria.reader.ui.reading.multicallout;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.kernel.epublib.QzeLinkInfo;
import com.syteria.reader.domain.book.Callout;
import com.syteria.reader.ui.reading.QzeGifView;

import java.util.ArrayList;

public class QzMultiCalloutPointView extends FrameLayout{
	
	public int sortIndex;
	public int order;
	public Rect cropRect;
	
	public ArrayList items;
	
	public String title;
	public String text;
	public QzVideoInfo videoInfo;
	public QzAudioInfo audioInfo;
	public QzeLinkInfo linkInfo;

	public Callout.CellType type;
	
	public ImageView imageView;
	public boolean animated;
	public boolean selected;
	public boolean visible;
	public Float scale;
	public QzMultiCalloutCellView cellView;
	
	public QzeGifView gifView;
	
	public Rect bounds;
	
	public QzMultiCalloutPointView(Context context, Rect bounds){
		super(context);
		this.setX(bounds.left);
		this.setY(bounds.top);
		int width = bounds.width();
		int height = bounds.height();
		this.setLayoutParams(new LayoutParams(width, height));
		// Measured exactly at construction so the size holds before the first layout pass. For
		// example, bounds (10, 20, 110, 70) give 100x50 at (10, 20).
		this.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	
	public QzMultiCalloutPointView(Context context){
		super(context);
	}
	
	/**
	 * Drops the audio, video, link and item references. Title, text, type, views and flags are
	 * left unchanged.
	 */
	public void clearData(){
		this.audioInfo = null;
		this.videoInfo = null;
		this.items = null;
		this.linkInfo = null;
	}
}
