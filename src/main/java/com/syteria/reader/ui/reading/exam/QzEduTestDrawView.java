/*
 * A freehand sketch pad. Finger strokes are drawn live as a smoothed path and, when the finger
 * lifts, painted into an opaque grey backing bitmap that is shown at partial alpha. Each finished
 * stroke is kept in strokes, so undo can rebuild the bitmap by replaying every stroke but the
 * last. The bitmap is created lazily on first draw, can be replaced through setBitmap or
 * restoreBitmap, and is freed by releaseBitmap.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;

import java.util.ArrayList;

public class QzEduTestDrawView extends android.view.View{
	
	    //bitmap
	    private Bitmap bitmap;
	    private Canvas bitmapCanvas;
	    private Paint bitmapPaint;
	    
	    private Paint strokePaint;
	    
	    private Path currentPath;
	    
	    private Stroke currentStroke;
	    // 笔迹集合
	    public ArrayList<Stroke> strokes;
	    /**
	     * Strokes removed by undo; this class only fills and clears the list.
	     */
	    private ArrayList<Stroke> undoneStrokes;
	    
	    /**
	     * Last accepted touch point: the control point for the next curve segment and the spot
	     * where the pen icon is drawn.
	     */
	    private float lastX;
	    private float lastY;

	    private final int strokeLimit = 30;
	    private final int minStep = 10;
	    
	    //canvas width and height
	    private int canvasWidth;
	    private int canvasHeight;
	    
	    private boolean drawing = false;
	    
	    public class Stroke {
	    	public Path path;
	    	public Paint paint;
	    }
	    
	    /**
	     * The canvas is the screen width by the screen height minus 90dp; 1080x1920 at density 3
	     * gives 1080x1650.
	     */
	    public QzEduTestDrawView(Context context, boolean isDev) {
	        super(context);
	        int canvasWidth = DensityUtil.getScreenWidth(getContext());
	        int canvasHeight = DensityUtil.getScreenHeight(getContext());
	        this.canvasWidth = canvasWidth;
	        this.canvasHeight = canvasHeight - DensityUtil.dip2px(getContext(), 45)*2;
	        strokes = new ArrayList<Stroke>();
	        undoneStrokes = new ArrayList<Stroke>();
	    }
	    
	    public void initBitmap() {
	    	
	    	//create paint	and set
	    	strokePaint = new Paint();
	        strokePaint.setAntiAlias(true);
	        strokePaint.setDither(true);
	        strokePaint.setColor(Color.BLACK);
	        strokePaint.setStyle(Paint.Style.STROKE);
	        strokePaint.setStrokeJoin(Paint.Join.ROUND);
	        strokePaint.setStrokeCap(Paint.Cap.ROUND);
	        strokePaint.setStrokeWidth(3);
	        
	        // The backing bitmap is drawn at alpha 204 of 255, about 80%, over whatever lies
	        // behind this view.
	        bitmapPaint = new Paint(Paint.DITHER_FLAG);
	        bitmapPaint.setAlpha(204);
	        
	        // RGB_565 has no alpha channel, so the bitmap is filled with opaque grey and any
	        // transparency comes only from bitmapPaint.
	        bitmap = Bitmap.createBitmap(this.canvasWidth, this.canvasHeight, Bitmap.Config.RGB_565);
	        bitmapCanvas = new Canvas(bitmap);
	        bitmapCanvas.drawARGB(255, 187, 187, 187);
	        
	        currentPath = new Path();
	    }
	    
	    /**
	     * Same set-up as initBitmap, but it adopts the given bitmap, shows it at alpha 160 and
	     * fills it with the same grey.
	     */
	    public void restoreBitmap(Bitmap origin) {
	    	
	    	//create paint	and set
	    	strokePaint = new Paint();
	        strokePaint.setAntiAlias(true);
	        strokePaint.setDither(true);
	        strokePaint.setColor(Color.BLACK);
	        strokePaint.setStyle(Paint.Style.STROKE);
	        strokePaint.setStrokeJoin(Paint.Join.ROUND);
	        strokePaint.setStrokeCap(Paint.Cap.ROUND);
	        strokePaint.setStrokeWidth(3);
	        
	        bitmapPaint = new Paint(Paint.DITHER_FLAG);
	        bitmapPaint.setAlpha(160);
	        
	        bitmap = origin;
	        bitmapCanvas = new Canvas(bitmap);
	        bitmapCanvas.drawARGB(255, 187, 187, 187);
	        
	        currentPath = new Path();
	    }
	    
	    @Override
	    protected void onDraw(Canvas canvas) {
	    	// Creates the bitmap on first draw, or after releaseBitmap has freed it.
	    	if (bitmap == null)
	    	{
	        	initBitmap();
	    	}
	        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
	        if( currentPath != null)
	        	canvas.drawPath(currentPath, strokePaint);
	        // While a finger is down, the pen image is drawn with its bottom-left corner at the
	        // last touch point.
	        if(drawing)
	        {
	        	Bitmap pen = BitmapFactory.decodeResource(this.getResources(), R.drawable.pen);
	        	canvas.drawBitmap(pen, lastX,  lastY-pen.getHeight(), new Paint(Paint.DITHER_FLAG));
	        }
	    }
	    
	    /**
	     * Does nothing when there are no strokes. Otherwise it resets the background from the
	     * buffer or a new bitmap, moves the last stroke to undoneStrokes, and repaints the rest in
	     * order with their own paints.
	     */
	    public void undo(Bitmap fromBuffer) {
	        if(strokes != null &&  strokes.size() > 0)
	        {
	        	drawing = false;
	        	if( fromBuffer != null )
	        	{
	        		restoreBitmap(fromBuffer);
	        	}
	        	else {
	        		initBitmap();
				}
	        	Stroke stroke = strokes.get(strokes.size() - 1);
				undoneStrokes.add(stroke);
				strokes.remove(strokes.size() - 1);
				for (Stroke temp : strokes) {
					bitmapCanvas.drawPath(temp.path,temp.paint);
				}
	        	this.invalidate();
	        }
	    }
	    
	    /**
	     * Resets to a fresh grey bitmap and forgets all strokes and undone strokes.
	     */
	    public void clear() {
	    		drawing = false;
        		initBitmap();
	        	this.invalidate();
				strokes.clear();
				undoneStrokes.clear();
	    }
	    
	    private void startStroke(float x, float y) {
	        drawing = true;
			currentPath.reset();
			currentPath.moveTo(x, y);
	        lastX = x;
	        lastY = y;
	    }
	    
	    /**
	     * Points closer than 4px on both axes are skipped. Each accepted point adds a quadratic
	     * curve with the previous point as control, ending at the midpoint: last (10,10) and new
	     * (20,30) end the segment at (15,20).
	     */
	    private void extendStroke(float x, float y) {
	        drawing = true;
	        float dx = Math.abs(x - lastX);
	        float dy = Math.abs(y - lastY);
	        // A vertical move of 4px or more asks the parent not to intercept, so the rest of the
	        // gesture keeps coming to this view.
	        if(dy >= 4)
	        {
	        	getParent().requestDisallowInterceptTouchEvent(true);
	        }
	        if (dx >= 4 || dy >= 4) {
	        	currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
	        	lastX = x;
	            lastY = y;
	        }
	    }
	    
	    /**
	     * Ends the path at the last point, paints it into the bitmap and records the stroke;
	     * currentPath becomes null, so onDraw shows no live path until the next DOWN.
	     */
	    private void finishStroke() {
	    	drawing = false;
	    	currentPath.lineTo(lastX, lastY);
	        bitmapCanvas.drawPath(currentPath, strokePaint);
	        strokes.add(currentStroke);
	        currentPath = null;
	    }
	    
	    @Override
		public boolean onTouchEvent(MotionEvent event) {
	    	float x = event.getX();
	        float y = event.getY();
			switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
	            	y = event.getY();
	            	// Every DOWN starts a new Path and Stroke; the stroke holds a reference to the
	            	// shared strokePaint.
	            	currentPath = new Path();
	            	currentStroke = new Stroke();
	            	currentStroke.path = currentPath;
	            	currentStroke.paint = strokePaint;
	                startStroke(x, y);
	                invalidate();
	                break;
	            }
	            case MotionEvent.ACTION_MOVE: {
	                extendStroke(x, y);
	                invalidate();
	                break;
	            }
	            case MotionEvent.ACTION_UP: {
	            	finishStroke();
	                invalidate();
	                break;
	            }
	        }
	    	
			// Every event is consumed, so MOVE and UP of the same gesture reach this view.
			return true;
		}
	    
	    public boolean hasStrokes() {
	        return strokes != null && strokes.size() > 0;
	    }

	    public Bitmap getBitmap(){
	    	return this.bitmap;
	    }
	    
	    public void setBitmap(Bitmap src){
	    	this.bitmap = src;
	    	bitmapCanvas = new Canvas(this.bitmap);
	    }
	    
	    @Override
	    protected void onDetachedFromWindow() {
	    	super.onDetachedFromWindow();
	    }
	    
	    /**
	     * Recycles the bitmap at most once; if the view is drawn again, onDraw creates a new one.
	     */
	    public void releaseBitmap(){
	    	if( this.bitmap != null && this.bitmap.isRecycled() == false ){
	    		bitmapCanvas = null;
	    		this.bitmap.recycle();
	    		this.bitmap = null;
	    	}
	    }
}
