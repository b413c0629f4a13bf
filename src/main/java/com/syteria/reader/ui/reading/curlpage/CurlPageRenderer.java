/*
 * Draws a list of curl pages with OpenGL ES on a GLSurfaceView and lays out where they sit. On
 * each surface change it sets an orthographic world two units tall and two aspects wide. It then
 * computes the page rectangles for one-page mode (1) or two-page mode (2) and reports their pixel
 * size to the callback. Each frame clears with the stored color and draws the pages in list order,
 * so later pages are drawn over earlier ones. Changes to the page list, layout changes and frame
 * drawing are synchronized on the renderer, so they do not interleave.
 */
package com.syteria.reader.ui.reading.curlpage;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CurlPageRenderer implements GLSurfaceView.Renderer {

    public static interface RendererCallback {
        void onBeforeDraw();

        void onPageSizeChanged(int w, int h);

        void onSurfaceReady();
    }

    private RectF leftPageRect;

    private int viewWidth;
    private int viewHeight;
    private int pageMode = 1;
    private RectF pageArea;
    private RectF pageMargins = new RectF();
    private Vector<CurlPage> pages;

    private RendererCallback callback;
    private int clearColor;
    /**
     * Visible world area; top is 1 and bottom is -1, so RectF.height() is negative (-2).
     */
    private RectF worldRect = new RectF();

    public CurlPageRenderer(RendererCallback cb) {
        this.callback = cb;
        this.pages = new Vector<CurlPage>();
        this.leftPageRect = new RectF();
        this.pageArea = new RectF();
    }

    /**
     * Removing first keeps a page in the list only once and moves a re-added page to the end,
     * where it is drawn last and on top.
     */
    public synchronized void addPage(CurlPage page) {
        removePage(page);
        pages.add(page);
    }

    public RectF getPageRect(int index) {
        if (index == 1) {
            return leftPageRect;
        } else if (index == 2) {
            return pageArea;
        }
        return null;
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        callback.onBeforeDraw();
        gl.glClearColor(Color.red(clearColor) / 255.0f, Color.green(clearColor) / 255.0f, Color.blue(clearColor) / 255.0f, Color.alpha(clearColor) / 255.0f);
        gl.glClear(16384);
        gl.glLoadIdentity();
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).draw(gl);
        }
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int w, int h) {
        gl.glViewport(0, 0, w, h);
        viewWidth = w;
        viewHeight = h;
        // Example: 1080×1920 gives aspect 0.5625, so x spans -0.5625 to 0.5625 while y spans 1 to
        // -1.
        float aspect = ((float) w) / h;
        this.worldRect.top = 1.0f;
        this.worldRect.bottom = -1.0f;
        this.worldRect.left = -aspect;
        this.worldRect.right = aspect;
        updateLayout();
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluOrtho2D(gl, worldRect.left, worldRect.right, worldRect.bottom, worldRect.top);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glEnable(GL10.GL_LINE_SMOOTH);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        callback.onSurfaceReady();
    }

    /**
     * Vector.remove drops one occurrence per call and returns true, so the loop ends only when no
     * copy of the page is left.
     */
    public synchronized void removePage(CurlPage page) {
        while (pages.remove(page)) {
        }
    }

    public void setClearColor(int color) {
        clearColor = color;
    }

    /**
     * Other values are ignored; before the first surface change the layout step returns at once
     * and the layout is done later in onSurfaceChanged.
     */
    public synchronized void setPageMode(int mode) {
        if (mode == 1) {
            pageMode = mode;
            updateLayout();
        } else if (mode == 2) {
            pageMode = mode;
            updateLayout();
        }
    }

    public void mapToWorld(PointF point) {
        point.x = worldRect.left + ((worldRect.width() * point.x) / viewWidth);
        // The negative world height flips y: with a 1920 px view, pixel y 0 maps to 1 and pixel y
        // 1920 maps to 1 - 2 = -1.
        point.y = worldRect.top - ((-worldRect.height() * point.y) / viewHeight);
    }

    private void updateLayout() {

        // A zero size means onSurfaceChanged has not run yet, so there is no world to lay pages
        // out in.
        if (worldRect.width() == 0 || worldRect.height() == 0) {
            return;
        }

        if (pageMode == 1) {
            pageArea.set(worldRect);
            pageArea.left += worldRect.width() * this.pageMargins.left;
            pageArea.right -= worldRect.width() * this.pageMargins.right;
            // Because worldRect.height() is negative, these two lines move top down and bottom up,
            // so both insets point inward.
            pageArea.top += worldRect.height() * this.pageMargins.top;
            pageArea.bottom -= worldRect.height() * this.pageMargins.bottom;
            leftPageRect.set(pageArea);
            // Shifted left by its own width, the left rectangle lies just outside the page, e.g.
            // from -3·aspect to -aspect with zero margins.
            leftPageRect.offset(-pageArea.width(), 0);

            int pixelPageWidth = (int) (pageArea.width() * viewWidth / worldRect.width());
            int pixelPageHeight = (int) (pageArea.height() * viewHeight / worldRect.height());

            callback.onPageSizeChanged(pixelPageWidth, pixelPageHeight);
        } else if (pageMode == 2) {
            pageArea.set(worldRect);
            pageArea.left += worldRect.width() * this.pageMargins.left;
            pageArea.right -= worldRect.width() * this.pageMargins.right;
            pageArea.top += worldRect.height() * this.pageMargins.top;
            pageArea.bottom -= worldRect.height() * this.pageMargins.bottom;

            leftPageRect.set(pageArea);
            // Splits at the midpoint: the left half becomes the left page and the right half stays
            // in pageArea, so a 1080 px wide view reports 540 px wide pages with zero margins.
            leftPageRect.right = (leftPageRect.right + leftPageRect.left) / 2;

            pageArea.left = leftPageRect.right;

            int pixelPageWidth = (int) (pageArea.width() * viewWidth / worldRect.width());
            int pixelPageHeight = (int) (pageArea.height() * viewHeight / worldRect.height());

            callback.onPageSizeChanged(pixelPageWidth, pixelPageHeight);
        }
    }
}
