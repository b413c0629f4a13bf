/*
 * A frame layout that shows a page group as a panorama and moves the view by touch. With exactly
 * one item it uses a GLES 2 sphere renderer, and with six it uses a cube renderer; any other count
 * gets no GL view. A centred hint image is laid over the view. A drag writes yaw and pitch on the
 * renderer. If the finger then rests for 100 ms, a handler keeps turning the view by the last step
 * until the next move, lift or cancel. A tap starts an animated zoom between the container size
 * and a size scaled to the reading area, and parent scrolling is turned off while either is in
 * progress.
 */
package com.syteria.reader.ui.reading.panoramicview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ReaderAppBase;
import com.syteria.reader.domain.book.PageGroup;
import com.syteria.reader.ui.reading.ReadingFeature;

/**
 * 全景图浏览器，自己接管touch event
 *
 */

public class QzPanoramicBrowser extends FrameLayout {

    private ReadingFeature controller;
    /**
     * Set only when the group has 1 or 6 items; its public angles are changed both by touch and by
     * scrollHandler.
     */
    BaseRenderer renderer;
    /**
     * The offset of the most recent move event. scrollHandler reuses it so that rotation continues
     * when the finger stops moving.
     */
    private float deltaX;
    private float deltaY;
    /**
     * Updated after every handled event, including DOWN, so the first MOVE delta is measured from
     * the down point.
     */
    private float lastX;
    private float lastY;

    /**
     * False when no GL view was built; touches then get the default handling.
     */
    private boolean rendererEnabled = true;
    private GLSurfaceView surfaceView;
    /**
     * Milliseconds between the repeated rotation steps posted by scrollHandler.
     */
    private final int scrollDelay = 10;
    /**
     * Down position, compared with the up position to tell a tap from a drag.
     */
    private float downX;
    private float downY;

    private ImageView hintView;//全景提示图片，第一次打开全景图的时候会显示
    private boolean hintVisible = true;
    private boolean canTapZoom = true;//是否可触发单击事件
    private boolean zoomedIn = false;//是否被放大
    /**
     * Size of the slot this view fills. It sets the surface's normal size and is the base for the
     * zoom scale.
     */
    private Rect containerBounds;



    public QzPanoramicBrowser(Context context, PageGroup pageGroup, Rect rect) {
        super(context);
        this.containerBounds = rect;
        controller = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class);

        setBackgroundColor(Color.BLACK);
        int size = pageGroup.getSize();
        // Only these two counts have a renderer. Any other count leaves surfaceView and renderer
        // null.
        if (size == 1 || size == 6) {//如果是6个或1个pageitem才显示全景图。
            surfaceView = new GLSurfaceView(getContext());
            if (size == 1) {
                // The sphere renderer uses GLES20 calls, so it needs a version 2 context. The cube
                // path keeps the default context for its GL10 calls.
                surfaceView.setEGLContextClientVersion(2);
                renderer = new SphereRenderer(getContext(), pageGroup);
            } else if (size == 6) {
                renderer = new CubeMapRenderer(pageGroup);
            }
            surfaceView.setRenderer(renderer);
            addView(surfaceView, new FrameLayout.LayoutParams(rect.width(), rect.height()));
            // Frames are drawn only on request. Touch switches to continuous drawing while the
            // finger is down.
            surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            rendererEnabled = false;
        }

        Drawable drawable = getResources().getDrawable(R.drawable.para_audio_play);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        Rect imgRect = new Rect();
        // Centres the hint in the container. Example: a 800x600 container and a 100x80 drawable
        // give left 350, top 260, right 450, bottom 340.
        imgRect.left = (rect.width() - intrinsicWidth) / 2;
        imgRect.top = (rect.height() - intrinsicHeight) / 2;
        imgRect.right = imgRect.left + intrinsicWidth;
        imgRect.bottom = imgRect.top + intrinsicHeight;
        hintView = new ImageView(getContext());
        hintView.setImageDrawable(drawable);
        hintView.setX(imgRect.left);
        hintView.setY(imgRect.top);
        hintView.setLayoutParams(new FrameLayout.LayoutParams(imgRect.width(), imgRect.height()));
        addView(hintView);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The first touch after the hint is shown fades it out and then removes it from layout.
        if (hintVisible) {
            DensityUtil.animateHide(hintView, new Runnable() {
                @Override
                public void run() {
                    hintView.setVisibility(GONE);
                }
            });
            hintVisible = false;
        }
        if (!rendererEnabled) {
            return super.onTouchEvent(event);
        }
        float y = event.getY();
        float x = event.getX();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Stops the surrounding reader from scrolling while the panorama is being dragged.
                controller.disableScroll();
                surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);//一直刷新屏幕
                break;
            case MotionEvent.ACTION_MOVE:
                // Removing the pending message and posting it again means the auto-rotation starts
                // only after 100 ms with no new move.
                scrollHandler.removeMessages(1);
                deltaY = y - lastY;
                deltaX = x - lastX;
                // 0.3 degrees per pixel. Example: a 10 px drag right adds 3 to yaw.
                renderer.yaw += deltaX * 0.3f;
                renderer.pitch += deltaY * 0.3f;
                scrollHandler.sendEmptyMessageDelayed(1, 100);//延迟滚动
                break;
            case MotionEvent.ACTION_CANCEL:
                scrollHandler.removeMessages(1);
                controller.enableScroll();
                surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                break;
            case MotionEvent.ACTION_UP:
                scrollHandler.removeMessages(1);
                float upX = event.getX();
                float upY = event.getY();
                float disX = Math.abs(upX - downX);
                float disY = Math.abs(upY - downY);
                //判断是否为点击，是就放大或者缩小全景图
                if (disX < 10 && disY < 10 && canTapZoom) {
                    toggleZoom();
                }
                controller.enableScroll();
                surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                break;
            default:
                break;

        }

        lastY = y;
        lastX = x;
        // Every event is consumed so that the MOVE and UP of the same gesture keep coming here.
        return true;
    }

    /**
     * 导致滚动触发的
     */
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            renderer.yaw += deltaX * 0.6f;
            renderer.pitch += deltaY * 0.6f;
            sendEmptyMessageDelayed(1, scrollDelay);
        }
    };

    /**
     * 显示全景提示图片
     */
    public void showHint() {
        hintView.setVisibility(VISIBLE);
        hintVisible = true;
    }

    /**
     * Ends the self-reposting rotation loop.
     */
    public void stopScrolling() {
        scrollHandler.removeMessages(1);
    }

    /**
     * 单击放大缩小全景图
     */
    public void toggleZoom() {
        // Cleared again in callback b of either branch.
        canTapZoom = false;
        final int columnCount = controller.getReadingWidth();
        final int rowCount = controller.getReadingHeight();
        // Zoomed: callback a hides the surface and resets it to the container size. Callback b
        // shows it again, re-enables reader scrolling and moves it back to 0,0.
        if (zoomedIn) {//是被放大过的图
            DensityUtil.animateZoomOut(this, new com.a.a.a_2.a_3() {
                @Override
                public void a(com.a.a.a_2 animator) {
                    surfaceView.setVisibility(GONE);
                    LayoutParams layoutParams = (LayoutParams) surfaceView.getLayoutParams();
                    layoutParams.width = containerBounds.width();
                    layoutParams.height = containerBounds.height();
                    surfaceView.setLayoutParams(layoutParams);
                }

                @Override
                public void b(com.a.a.a_2 animator) {
                    canTapZoom = true;
                    surfaceView.setVisibility(VISIBLE);

                    ReaderAppBase.getInstance2().getReadingController().enableScroll();
                    surfaceView.setX(0);
                    surfaceView.setY(0);
                }

                @Override
                public void c(com.a.a.a_2 animator) {

                }
            }, containerBounds, columnCount, rowCount);
        } else {//当前是被缩小过的
            // Parent scrolling stays off while zoomed and is turned back on in the zoom-out
            // callback b.
            ReaderAppBase.getInstance2().getReadingController().disableScroll();
            DensityUtil.animateZoomIn(this, new com.a.a.a_2.a_3() {
                private int w;
                private int h;
                private float scale;

                @Override
                public void a(com.a.a.a_2 animator) {
                    surfaceView.setVisibility(GONE);
                    bringToFront();
                    //得到缩放的比例
                    float scaleW = (float) columnCount / containerBounds.width();
                    float scaleH = (float) rowCount / containerBounds.height();
                    scale = scaleW < scaleH ? scaleW : scaleH;//选择一个能把整个图片放进去的比例
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    w = (int) (scale * containerBounds.width() + 0.5);
                    h = (int) (scale * containerBounds.height() + 0.5);
                    //修改surfaceView的layoutParams，来进行缩放
                    LayoutParams layoutParams = (LayoutParams) surfaceView.getLayoutParams();
                    layoutParams.width = w;
                    layoutParams.height = h;
                    surfaceView.setLayoutParams(layoutParams);
                    // Offsets the surface along the axis that did not set the scale, by a quarter
                    // of the container's size. In the example above y becomes 400 / 4 = 100.
                    if (scale == scaleW) {
                        surfaceView.setX(0);
                        surfaceView.setY(containerBounds.height() / 4);
                    } else {
                        surfaceView.setX(containerBounds.width() / 4);
                        surfaceView.setY(0);
                    }
                }

                @Override
                public void b(com.a.a.a_2 animator) {
                    canTapZoom = true;
                    surfaceView.setVisibility(VISIBLE);

                }

                @Override
                public void c(com.a.a.a_2 animator) {

                }
            }, containerBounds, columnCount, rowCount);
        }

        // Flips at once, before the animation ends, so the next tap, allowed only after callback
        // b, takes the other branch.
        zoomedIn = !zoomedIn;
    }

}
