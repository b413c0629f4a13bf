/*
 * Shows a poster image as a reading page and can animate half of it folding open and shut. Zoom,
 * pan and double tap are reported as disabled, and an expand icon in the bottom-right corner calls
 * onPosterClicked. A PosterSlideLayout, placed inside the WatchingView, cuts two strips from the
 * poster bitmap. One strip starts rotated by 90 degrees, and the WatchingView zoom callbacks
 * rotate it open and back. The same isDirty test picks the rotated strip in the constructor,
 * expand and collapse, so all three must keep agreeing.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.TransformView;
import com.syteria.reader.domain.book.BitmapItem;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.PageItem;
import com.syteria.reader.ui.general.UiUtils;

public class PosterView extends DocImageView {
    private final Document document;
    private final BitmapItem poster;
    /**
     * Built in the constructor and reached later by WatchingView through the outer-class reference
     * to unfold and fold the strip.
     */
    private final PosterSlideLayout slideLayout;

    public PosterView(Context context, BitmapItem bitmapItem, Rect parentSize) {
        super(context, parentSize, bitmapItem);
        // Looked up once through the ReadingFeature component of the host context found from this
        // view's context.
        document = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class).getDocument();
        poster = bitmapItem;
        slideLayout = new PosterSlideLayout(getContext());
        // The -2 values are WRAP_CONTENT, so the slide layout takes the size its two measured
        // strips report.
        getWatchingView().addContentView(slideLayout, new FrameLayout.LayoutParams(-2, -2));
        setDrawBorder(false);
        ImageView expandPosterView = new ImageView(getContext());
        expandPosterView.setScaleType(ImageView.ScaleType.CENTER);
        expandPosterView.setImageDrawable(getResources().getDrawable(R.drawable.reading__shared__expand_poster));
        expandPosterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PosterView.this.onPosterClicked();
            }
        });
        FrameLayout expandPosterLayout = new FrameLayout(context);
        int padW = UiUtils.dpToPx(context, 15.0f);
        int padH = UiUtils.dpToPx(context, 15.0f);
        // Keeps the icon 15 dp in from each edge of the corner overlay.
        expandPosterLayout.setPadding(padW, padH, padW, padH);
        expandPosterLayout.addView(expandPosterView, new FrameLayout.LayoutParams(-2, -2));
        // Gravity 85 is Gravity.BOTTOM (80) combined with Gravity.RIGHT (5), which pins the expand
        // button to the bottom-right corner.
        addOverlay(expandPosterLayout, new FrameLayout.LayoutParams(-2, -2, 85));
        // Runs after the slide layout and the overlay have both been added.
        refreshLayout();
    }

    @Override
    public DocImageWatchingView createWatchingView(PageItem pageItem) {
        return new WatchingView(getContext());
    }

    /**
     * Zoom, pan and double tap each return false, so the poster keeps one fixed view of its image.
     */
    @Override
    public boolean isZoomEnabled() {
        return false;
    }

    @Override
    public boolean isPanEnabled() {
        return false;
    }

    @Override
    public boolean isDoubleTapEnabled() {
        return false;
    }

    /**
     * Nothing is set up on attach or torn down on detach.
     */
    @Override
    public void onAttached() {
    }

    @Override
    public void onDetached() {
    }

    /**
     * A horizontal row of two TransformViews, each wrapping a plain View that draws one strip of
     * the poster bitmap at its pixel size.
     */
    private class PosterSlideLayout extends LinearLayout {
        private final View leftHalfView;
        private final TransformView leftTransformView;
        private final int posterHeight;
        private final int posterWidth;
        private final View rightHalfView;
        private final TransformView rightTransformView;
        private final Bitmap posterBitmap;
        private final Rect leftClipRect;
        private final Rect rightClipRect;

        public PosterSlideLayout(Context context) {
            super(context);
            setClipChildren(false);
            this.posterWidth = PosterView.this.poster.getStyle().getWidth();
            this.posterHeight = PosterView.this.poster.getStyle().getHeight();
            this.posterBitmap = PosterView.this.poster.getBitmap();
            // When isDirty is true the left strip is the whole getRect2 area. Otherwise it runs
            // from x = 0 to getRect2().left at full height. Example: width 1000, rect2 spanning
            // 300 to 700 gives a left strip of (0,0,300,h).
            this.leftClipRect = PosterView.this.poster.isDirty() ? PosterView.this.poster.getRect2() : new Rect(0, 0, PosterView.this.poster.getRect2().left, this.posterHeight);
            // Chosen by isLoaded rather than isDirty. When that is false the strip runs from
            // getRect2().right to the poster width. With the numbers above it is (700,0,1000,h).
            this.rightClipRect = PosterView.this.poster.isLoaded() ? PosterView.this.poster.getRect2() : new Rect(PosterView.this.poster.getRect2().right, 0, this.posterWidth, this.posterHeight);
            this.leftHalfView = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    // The Rect comes from a shared pool so no object is made per draw. It goes
                    // back to the pool right after drawBitmap and must not be held.
                    Rect r = DensityUtil.rectPool.obtain();
                    // The destination has the strip's size at the origin, so pixels copy at 1:1.
                    // Example: a source of (700,0,1000,h) draws into (0,0,300,h).
                    r.set(0, 0, PosterSlideLayout.this.leftClipRect.width(), PosterSlideLayout.this.leftClipRect.height());
                    canvas.drawBitmap(PosterSlideLayout.this.posterBitmap, PosterSlideLayout.this.leftClipRect, r, null);
                    DensityUtil.rectPool.recycle(r);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Reports the strip's size whatever the parent's measure specs are, so the
                    // strip is never scaled to fit.
                    setMeasuredDimension(PosterSlideLayout.this.leftClipRect.width(), PosterSlideLayout.this.leftClipRect.height());
                }
            };
            this.rightHalfView = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    Rect r = DensityUtil.rectPool.obtain();
                    r.set(0, 0, PosterSlideLayout.this.rightClipRect.width(), PosterSlideLayout.this.rightClipRect.height());
                    canvas.drawBitmap(PosterSlideLayout.this.posterBitmap, PosterSlideLayout.this.rightClipRect, r, null);
                    DensityUtil.rectPool.recycle(r);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(PosterSlideLayout.this.rightClipRect.width(), PosterSlideLayout.this.rightClipRect.height());
                }
            };
            this.leftTransformView = new TransformView(context);
            // Gravity 17 is Gravity.CENTER, which centres the strip inside its TransformView.
            this.leftTransformView.addView(this.leftHalfView, new TransformView.LayoutParams(-2, -2, 17));
            this.rightTransformView = new TransformView(context);
            this.rightTransformView.addView(this.rightHalfView, new TransformView.LayoutParams(-2, -2, 17));
            addView(this.leftTransformView, new LinearLayout.LayoutParams(-2, -2));
            addView(this.rightTransformView, new LinearLayout.LayoutParams(-2, -2));
            // Orientation 0 is HORIZONTAL, which puts the left strip before the right one.
            setOrientation(0);
            TransformView.TransformState leftTransformState = new TransformView.TransformState();
            leftTransformState.setPivot(1.0f, 0.5f);
            TransformView.TransformState rightTransformState = new TransformView.TransformState();
            rightTransformState.setPivot(0.0f, 0.5f);
            // Only one strip is rotated: the left one by -90 when isDirty is true, otherwise the
            // right one by 90. The other keeps rotation 0.
            if (PosterView.this.poster.isDirty()) {
                leftTransformState.setRotation(-90.0f);
            } else {
                rightTransformState.setRotation(90.0f);
            }
            this.leftTransformView.apply(this.leftHalfView, leftTransformState);
            this.rightTransformView.apply(this.rightHalfView, rightTransformState);
        }

        /**
         * Animates the rotated strip back to 0 over 300 ms. A new TransformState is built with the
         * same pivot as the constructor used.
         */
        public void expand() {
            if (PosterView.this.poster.isDirty()) {
                TransformView.TransformState leftTransformState = new TransformView.TransformState();
                leftTransformState.setPivot(1.0f, 0.5f);
                leftTransformState.setRotation(0.0f);
                this.leftTransformView.animateTo(this.leftHalfView, leftTransformState, 300);
                return;
            }
            TransformView.TransformState rightTransformState = new TransformView.TransformState();
            rightTransformState.setPivot(0.0f, 0.5f);
            rightTransformState.setRotation(0.0f);
            this.rightTransformView.animateTo(this.rightHalfView, rightTransformState, 300);
        }

        /**
         * Animates back to the starting angles of -90 or 90. These must match the constructor so
         * folding returns the strip to where it began.
         */
        public void collapse() {
            if (PosterView.this.poster.isDirty()) {
                TransformView.TransformState leftTransformState = new TransformView.TransformState();
                leftTransformState.setPivot(1.0f, 0.5f);
                leftTransformState.setRotation(-90.0f);
                this.leftTransformView.animateTo(this.leftHalfView, leftTransformState, 300);
                return;
            }
            TransformView.TransformState rightTransformState = new TransformView.TransformState();
            rightTransformState.setPivot(0.0f, 0.5f);
            rightTransformState.setRotation(90.0f);
            this.rightTransformView.animateTo(this.rightHalfView, rightTransformState, 300);
        }
    }

    /**
     * Connects the watching view's zoom lifecycle to the fold animation of the slide layout.
     */
    public class WatchingView extends DocImageWatchingView {
        public WatchingView(Context context) {
            super(context);
        }

        @Override
        public void onZoomStart() {
            // Locks the watching view before the strip starts to unfold.
            setLocked(true);
            PosterView.this.slideLayout.expand();
        }

        @Override
        public void onZoomEnd() {
            // The base handling runs first, then the strip folds back and resetPosterState runs.
            super.onZoomEnd();
            PosterView.this.slideLayout.collapse();
            PosterView.this.resetPosterState();
        }

        @Override
        public void onZoomReset() {
            super.onZoomReset();
            PosterView.this.updatePosterState();
        }

        @Override
        protected float getContentStaticScale() {
            // The numerator is cast to float to avoid integer division. Example: width 1200 over a
            // rect 600 wide gives 2.0.
            return (float) PosterView.this.poster.getWidth() / PosterView.this.poster.getRect().width();
        }

        @Override
        protected Point getContentStaticCenter() {
            return new Point(PosterView.this.poster.getRect().centerX(), PosterView.this.poster.getRect().centerY());
        }
    }
}
