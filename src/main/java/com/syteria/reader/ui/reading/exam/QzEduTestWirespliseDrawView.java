/*
 * Draws straight red connector lines onto an offscreen white RGB_565 bitmap the size of the given
 * frame and shows that bitmap at partial alpha. The bitmap, its canvas and the line paint are
 * created on the first onDraw, so drawSegment records nothing until the view has drawn once. Each
 * finished line is kept as a LineSegment in segments, and removeSegment rebuilds the bitmap from
 * the lines that remain.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

public class QzEduTestWirespliseDrawView extends View {

    private Bitmap  bitmap;
    private Canvas  canvas;
    private Path    path;
    private Paint   bitmapPaint;
    private Paint   linePaint;
    private LineSegment currentSegment;
    private Rect bounds;

    /**
     * Pairs a line's path and paint with its end points; removeSegment matches on the points and
     * redraws with the stored path and paint.
     */
    public static class LineSegment {
        Path path;
        Paint paint;
        public Point startPoint;
        public Point endPoint;
    }

    public ArrayList<LineSegment> segments;

    /**
     * Keeps theFrame as bounds, whose size later sets the bitmap size.
     */
    public QzEduTestWirespliseDrawView(Context context, Rect theFrame, boolean isDrawDefaultLine) {
        super(context);

        bounds = theFrame;

        this.measure(
                View.MeasureSpec.makeMeasureSpec(theFrame.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(theFrame.height(), View.MeasureSpec.EXACTLY)
        );

        clearSegments();
    }
    /**
     * Replaces only the list; lines already painted stay on the bitmap until removeSegment or
     * recycleBitmap leads to a rebuild.
     */
    public void clearSegments() {
        segments = new ArrayList<LineSegment>();
    }
    /**
     * Each call allocates a new white bitmap and a new red linePaint, so it both wipes the picture
     * and resets any colour set by setLineColor.
     */
    private void initBitmap() {
        //create paint for line
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setColor(Color.RED);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(3.0F);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setAlpha(100);           // 设置透明度

        bitmap = Bitmap.createBitmap(this.bounds.width(), this.bounds.height(), Bitmap.Config.RGB_565);
        canvas = new Canvas(bitmap);
        canvas.drawARGB(255, 255, 255, 255);
        path = new Path();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if(bitmap==null) { initBitmap(); }

        canvas.drawBitmap(bitmap, 0.0F, 0.0F, bitmapPaint);
        if(path!=null) canvas.drawPath(path, linePaint);
    }
    public void drawSegment(Point start, Point end) {
        startSegment(start.x, start.y);
        finishSegment(end.x, end.y);
        return;
    }
    /**
     * Removes the first segment whose end points match in either order, so (0,0)-(5,5) also
     * removes a line stored as (5,5)-(0,0); the picture is then repainted even when nothing
     * matched.
     */
    public void removeSegment(Point start, Point end) {
        if(segments==null || segments.size()<=0) { return; }
        for(int i=0;i<segments.size();++i) {
            LineSegment seg = segments.get(i);
            Point ws = seg.startPoint, we = seg.endPoint;
            if(start.equals(ws) && end.equals(we) || start.equals(we) && end.equals(ws)) {
                segments.remove(i);
                break;
            }
        }
        // A rebuild is needed because the bitmap keeps no per-line data; the kept segments redraw
        // with the paint each one stored.
        initBitmap();
        for (QzEduTestWirespliseDrawView.LineSegment seg : this.segments) {
            this.canvas.drawPath(seg.path,seg.paint);
        }
        this.invalidate();
        return;
    }
    private void startSegment(int x, int y) {      // 开始新线段
        path = new Path();
        currentSegment = new LineSegment();
        currentSegment.path = path;
        currentSegment.paint = linePaint;
        currentSegment.startPoint = new Point(x, y);

        path.reset();
        path.moveTo(x, y);
    }
    private void finishSegment(int x, int y) {     // 完成线段
        path.lineTo(x, y);
        if(canvas==null) return;
        canvas.drawPath(path, linePaint);
        currentSegment.endPoint = new Point(x, y);
        segments.add(currentSegment);
        // Clearing path stops onDraw from drawing the finished line again over the bitmap.
        path = null;
        invalidate();
    }
    /**
     * Has no effect before the first onDraw, while linePaint is still null.
     */
    public void setLineColor(int color){
        if(linePaint == null) return;
        linePaint.setColor(color);
    }

    /**
     * After recycling, the next onDraw creates a blank bitmap; segments stay in the list but are
     * not repainted until removeSegment runs.
     */
    public void recycleBitmap(){
        if(bitmap != null && !bitmap.isRecycled()){
            canvas = null;
            bitmap.recycle();
            bitmap = null;
        }
    }

}
