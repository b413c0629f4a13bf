/*
 * Hosts one rendered book page and everything laid over it: the page drawable, a top layer for
 * highlights, selection and annotation marks, an interaction view, and native child views for
 * galleries, sequences, GIFs, exercises, callouts, 3D models, panoramas, paragraph audio, posters
 * and animations. setPage swaps the PageDrawable and detaches the old one; the document listener
 * then calls refreshPageState when a matching page opens and rebuilds the child views through
 * layoutPageContent when the matching page closes. draw paints the page, its decorations and a
 * temporary highlight before the children. The media methods are meant to run in order: startMedia
 * resets child media, then resumePlayback waits until isPageReady and starts playback.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syteria.core.async.ThreadUtils;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.DensityUtil;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzStream;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.kernel.epublib.QzeExercise;
import com.syteria.reader.domain.audio.ParaAudioPlayer;
import com.syteria.reader.domain.audio.SimpleAudioPlayer;
import com.syteria.reader.domain.book.AnimationFrame;
import com.syteria.reader.domain.book.PageLayout;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.domain.book.GifPage;
import com.syteria.reader.domain.book.Column;
import com.syteria.reader.domain.book.PageDirection;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.PageDrawableListener;
import com.syteria.reader.domain.book.PageGroup;
import com.syteria.reader.domain.book.PageItem;
import com.syteria.reader.domain.book.BitmapItem;
import com.syteria.reader.domain.book.ModelSource;
import com.syteria.reader.domain.book.Section;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.book.StyleConfig;
import com.syteria.reader.domain.book.Leaf;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.epub.ChapterSpan;
import com.syteria.reader.domain.exam.Exercise;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.Bookmark;
import com.syteria.reader.domain.bookshelf.HighlightComment;
import com.syteria.reader.ui.general.GravityLineDrawable;
import com.syteria.reader.ui.general.PagesView;
import com.syteria.reader.ui.reading.exam.QzEduTestBrowser;
import com.syteria.reader.ui.reading.gif.QzGifBroswer;
import com.syteria.reader.ui.reading.modelof3d.Qz3dFrameLayout;
import com.syteria.reader.ui.reading.multicallout.QzMultiCalloutViewBrowser;
import com.syteria.reader.ui.reading.panoramicview.QzPanoramicBrowser;
import com.syteria.reader.ui.reading.paraaudios.ParaAudioItem;
import com.syteria.reader.ui.reading.paraaudios.ParaAudiosInfo;
import com.syteria.reader.ui.reading.paraaudios.QzParaAudiosBrowser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * A FrameLayout that draws a PageDrawable itself and stacks child views over it. It listens for
 * pre-draw passes so it can tell the drawable which part of the page is near the screen.
 */
public class DocPageView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Set by setPage when the page's range is empty, or when a ChapterSpan's second part is empty.
     * It makes isPageReady true even if nothing was rendered.
     */
    boolean forceReady;
    /**
     * Cleared just before drawTempHighlight paints the highlight page. PageInvalidateCallback sets
     * it again if that page invalidates while it is being drawn.
     */
    private boolean highlightDirty;
    /** the reader, not null. */
    private final ReadingController2 reader;
    /**
     * Child at index 0. Its draw override paints highlights, selection and annotations before its
     * own content, so these marks sit above the page drawable but below the later children.
     */
    private final DocPageTopLayer topLayer;
    /**
     * Child at index 1 while the view is built; layoutPageContent brings it to the front again
     * after adding content views. It also receives the posters from addPosters.
     */
    private final DocInteractionView interactionView;
    /**
     * Set on the current pageDrawable. Every invalidation of the page then redraws this view and
     * its content children.
     */
    private final ChildViewsRedrawCallback pageDrawableCallback = new ChildViewsRedrawCallback();
    /**
     * Set only on highlightPage. It flags highlightDirty in addition to invalidating.
     */
    private final PageInvalidateCallback highlightCallback = new PageInvalidateCallback();

    /**
     * The settings field initializer runs after super(context) and before this body, so settings
     * is already set when the listener, the top layer and later setPage calls use it. pageLayout
     * is told through onPageReady each time refreshPageState runs.
     */
    public DocPageView(Context context, PagesView.PageLayout pageLayout, ReadingController2 reader) {
        super(context);
        this.pageListener = pageLayout;
        this.reader = reader;

        // register some callbacks
        this.reader.getDocument().addListener(new PageDrawableListener() {
            @Override
            public void onPageOpened(Document document, PageDrawable page) {
                // The document informs every listener about every page. The identity check limits
                // the reaction to the drawable this view is showing.
                if (page == getPageDrawable()) {
                    refreshPageState();
                }
            }

            @Override
            public void onPageClosed(Document document, PageDrawable page) {
                // Runs for this view's page only. Old content views are removed and the
                // interaction view is reset before new views are built from the drawable's current
                // counts, so views from an earlier render are not stacked twice.
                if (page == getPageDrawable()) {
                    Log.e("DocPageView", "onPageRenderOk" + DocPageView.this.hashCode());
                    // Releases every content view and empties all view arrays.
                    clearChildViews();
                    if (interactionView != null) interactionView.reset();
                    // Builds content views only if the drawable reports the page as loaded.
                    // Otherwise the arrays stay empty.
                    layoutPageContent();
                    // A render ending after resumePlayback played the page builds new animation views: they play too.
                    if (played) stopAnimationLayouts();
                    // Set after the views exist, so isPageReady, and the polling in
                    // resumePlayback, start playback only once content views are in place.
                    isReady = true;
                    Log.e("DocPageView", "onPageRenderOk .... mIsReady .... " + isReady);
                }
            }
        });

        // The overlays are painted before super.draw, so any content the top layer draws on its
        // own lands above them.
        this.topLayer = new DocPageTopLayer(context, reader) {
            @Override
            public void draw(Canvas canvas) {
                drawHighlights(canvas);
                drawSelection(canvas);
                drawAnnotations(canvas);
                super.draw(canvas);
            }
        };
        // The top layer and the interaction view both fill the parent (-1 is MATCH_PARENT). Views
        // added later go above them, which is why layoutPageContent moves the interaction view
        // back to the front.
        this.interactionView = new DocInteractionView(getContext());
        addView(this.topLayer, new LayoutParams(-1, -1));
        addView(this.interactionView, new LayoutParams(-1, -1));
        // With willNotDraw set, a ViewGroup is drawn through dispatchDraw alone and the draw
        // override below would be skipped. Clearing the flag makes the page drawable paint.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        setDrawingCacheEnabled(false);
        setAlwaysDrawnWithCacheEnabled(false);
    }

    public Page2 getPage() {
        return this.page;
    }

    /**
     * Call with null to empty the view. Either way the ready flag, bookmark visibility, media
     * icons, annotation lists, child views and interaction state are reset, and a redraw is
     * requested.
     */
    public void setPage(Page2 p) {
        this.page = p;
        if (null != p) {
            BookRange Span = p.getRange();
            // The document gets the new page's range as an anchor before the new drawable is
            // attached.
            this.settings.getDocument().enqueueAnchor((Tile) Span);
            // For a ChapterSpan (a double-page spread) only the second part decides whether the
            // page counts as ready without rendering.
            if (Span instanceof ChapterSpan) {
                this.forceReady = ((ChapterSpan) Span).getSecond().isEmpty();
            } else {
                this.forceReady = Span.isEmpty();

            }
        }
        // Cleared even for a non-null page. It becomes true again only in onPageClosed for the new
        // drawable.
        this.isReady = false;

        this.showBookmark = true;
        this.activeMediaIndex = -1;
        this.mediaDrawables = new Drawable[0];

        this.pageMarks = new LinkedList<>();
        this.pageComments = new LinkedList<>();

        PageDrawable newPage = null == p ? null : p.getDrawable();

        // The outgoing drawables are reflowed and lose their callback, so later invalidations from
        // them no longer redraw this view.
        if (null != this.pageDrawable) {
            this.pageDrawable.reflow();
            this.pageDrawable.setCallback(null);
        }
        if (null != this.highlightPage) {
            this.highlightPage.reflow();
            this.highlightPage.setCallback(null);
        }
        // The highlight page belongs to the previous page and is rebuilt below only when it is
        // needed.
        this.highlightPage = null;
        this.pageDrawable = newPage;

        // A second render task is created from the same renderer only when the settings' textColor
        // is nonzero. Its style copy has label set to a single space and left set to the page
        // style's bottom value; updateSelection applies the same change.
        if (null != this.page && this.reader.getDocument().getSettings().textColor != 0) {
            StyleConfig highlight = this.pageDrawable.getPageStyle().copy();
            highlight.label = " ";
            highlight.left = this.pageDrawable.getPageStyle().bottom;
            this.highlightPage = this.reader.getDocument().createTask(this.pageDrawable.getRenderer(), highlight);
            this.highlightPage.setCallback(this.highlightCallback);
        }
        // The drawable gets the view's current size as bounds and the full display size as page
        // size. draw and onLayout refresh the bounds later.
        if (null != this.pageDrawable) {
            this.pageDrawable.setCallback(this.pageDrawableCallback);
            this.pageDrawable.setBounds(0, 0, getWidth(), getHeight());
            this.pageDrawable.setPageWidth(getResources().getDisplayMetrics().widthPixels);
            this.pageDrawable.setPageHeight(getResources().getDisplayMetrics().heightPixels);
        }
        // The empty view stays hidden until refreshPageState finds a loaded page with a nonempty
        // viewport.
        if (null != this.emptyView)
            this.emptyView.setVisibility(INVISIBLE);
        // Clearing here, as well as in onPageClosed, keeps views of the old page from showing over
        // the new page before its render ends.
        this.clearChildViews();
        if (this.interactionView != null) {
            this.interactionView.reset();
        }
        invalidate();
    }

    public View getEmptyView() {
        return emptyView;
    }

    /**
     * Replaces any previous empty view. The new one is added above all current children and starts
     * invisible. Passing null only removes the old one.
     */
    public void setEmptyView(View emptyView) {
        if (null != this.emptyView) {
            removeView(this.emptyView);
        }
        this.emptyView = emptyView;
        if (null != this.emptyView) {
            // getChildCount() as the index places it last, above the page content views built so
            // far.
            addView(this.emptyView, getChildCount(), new LayoutParams(-1, -1));
            this.emptyView.setVisibility(INVISIBLE);
        }
    }

    public void setStatusColor(int color) {
        topLayer.setStatusColor(color);
    }

    public void setShowStatus(boolean showStatus) {
        topLayer.setShowStatus(showStatus);
    }

    public View getForegroundView() {
        return foregroundView;
    }

    /**
     * Like setEmptyView, but the new view stays visible. Null removes the current one.
     */
    public void setForegroundView(View foregroundView) {
        if (null != this.foregroundView) {
            removeView(this.foregroundView);
        }
        this.foregroundView = foregroundView;
        if (null != this.foregroundView) {
            addView(this.foregroundView, getChildCount(), new LayoutParams(-1, -1));
        }
    }

    /**
     * Does nothing while no page is set. The highlight page gets a copy changed the same way as in
     * setPage, and always with user set to false.
     */
    public void updateSelection(StyleConfig s, boolean user) {
        if (null == this.pageDrawable) {
            return;
        }
        this.pageDrawable.setHighlighted(s, user);
        if (null != this.highlightPage) {
            StyleConfig highlight = s.copy();
            highlight.label = " ";
            highlight.left = s.bottom;
            this.highlightPage.setHighlighted(highlight, false);
        }
    }

    public final PageDrawable getPageDrawable() {
        return pageDrawable;
    }

    /**
     * Returns an empty Rect when there is no selection or its start is not on this page.
     * drawSelection skips empty rects. The assert only runs with assertions enabled, so callers
     * should make sure the page is loaded.
     */
    public Rect getSelectionStartIndicatorBounds() {
        assert this.pageDrawable.isPageLoaded();
        if (this.reader.getSelection() == null) {
            return new Rect();
        }
        if (!this.pageDrawable.getRenderer().containsPage(this.reader.getSelection().getMin())) {
            return new Rect();
        }
        Point start = this.pageDrawable.getPointOf(this.reader.getSelection());
        int w = this.reader.getIcon(ReadingIcon.SELECTION_INDICATOR_START).getIntrinsicWidth() * 2;
        int h = this.reader.getIcon(ReadingIcon.SELECTION_INDICATOR_START).getIntrinsicHeight();
        // The box is twice as wide as the icon, centred on the point and ending at it vertically.
        // For an icon 20x30 at point (100,200): w=40, giving Rect(80,170,120,200).
        return new Rect(start.x - (w / 2), start.y - h, (w / 2) + start.x, start.y);
    }

    /**
     * Mirror of the start version for the selection's end, placed below the point.
     */
    public Rect getSelectionEndIndicatorBounds() {
        assert this.pageDrawable.isPageLoaded();
        if (this.reader.getSelection() == null) {
            return new Rect();
        }
        if (!this.pageDrawable.getRenderer().containsPage(this.reader.getSelection().getMax())) {
            // An end that is not on this page is still accepted when it equals the renderer's end
            // position, so a selection reaching the page boundary keeps its end handle here.
            if (!this.pageDrawable.getRenderer().getEnd().equals(this.reader.getSelection().getMax())) {
                return new Rect();
            }
        }
        Point start = this.pageDrawable.getPixelOf(this.reader.getSelection());
        int w = this.reader.getIcon(ReadingIcon.SELECTION_INDICATOR_END).getIntrinsicWidth() * 2;
        int h = this.reader.getIcon(ReadingIcon.SELECTION_INDICATOR_END).getIntrinsicHeight();
        // For an icon 20x30 at point (100,200) this gives Rect(80,200,120,230), hanging below the
        // text line.
        return new Rect(start.x - (w / 2), start.y, (w / 2) + start.x, start.y + h);
    }

    /**
     * Runs when the document opens this view's drawable. It updates the empty view, then calls the
     * onPageChanged hook and tells the page layout the page is ready.
     */
    private void refreshPageState() {
        if (null != this.emptyView) {
            int visibility = INVISIBLE;
            // The empty view is shown only for a load that was not cancelled, a loaded page and a
            // nonempty viewport. In every other case it is hidden.
            if (!this.pageDrawable.isLoadCancelled() && this.pageDrawable.isPageLoaded() && !this.pageDrawable.getViewport().isEmpty()) {
                visibility = VISIBLE;

            }
            if (this.emptyView.getVisibility() != visibility) {
                if (visibility == VISIBLE) {
                    ViewGroup.LayoutParams params = this.emptyView.getLayoutParams();
                    // In double-page mode the empty view covers one half. Note that setY(0) below
                    // runs in both branches, because the else holds only the setX call.
                    if (!settings.isDoublePage()) {
                        params.width = getWidth();
                    } else {
                        params.width = getWidth() / 2;
                        // In double-page mode the range is cast to ChapterSpan. When the first
                        // part is empty the view sits in the left half, otherwise in the right
                        // half at x = width/2.
                        ChapterSpan turn2 = (ChapterSpan) this.page.getRange();
                        if (turn2.getFirst().isEmpty()) {
                            emptyView.setX(0);
                            emptyView.setY(0);
                        } else
                            emptyView.setX(getWidth() / 2);
                        emptyView.setY(0);
                    }
                    this.emptyView.setLayoutParams(params);
                }
                this.emptyView.setVisibility(visibility);
            }
        }
        // onPageChanged runs before the listener, so a subclass sees the page before PagesView
        // does.
        onPageChanged(this.page);
        pageListener.onPageReady(this.page);
    }


    /**
     * The pre-draw listener is registered only while attached and removed on detach, so onPreDraw
     * is not called for a view outside the window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnPreDrawListener(this);
    }

    /**
     * Updates the page drawable's visible bounds before each frame. The screen rectangle,
     * transformed by DensityUtil.transformRect relative to this view, is tested against the view's
     * area. When that fails, the test is retried with the area widened one screen to each side
     * horizontally, then vertically, and finally empty bounds are set. It always returns true, so
     * drawing is never cancelled.
     */
    @Override
    public boolean onPreDraw() {
        if (null == this.pageDrawable) {
            return true;
        }
        // The status display of the top layer is on while the drawable's layout is not ready.
        this.topLayer.setShowStatus(!this.pageDrawable.isLayoutReady());
        if (getVisibility() == INVISIBLE) {
            return true;
        }
        // The display size is used, not the window size, so the tests are screen-sized.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        Rect globalVisible = new Rect(0, 0, screenWidth, screenHeight);
        DensityUtil.transformRect(globalVisible, null, this);
        // A direct overlap returns without calling setPageBounds. draw() sets the bounds from
        // getGlobalVisibleRect in that case.
        if (globalVisible.intersect(0, 0, getWidth(), getHeight())) {
            return true;
        }
        // Rect.intersect leaves the rect unchanged when it fails, so this widens the original by
        // screenWidth on each side. Example on a 1080px screen: a view one page to the right might
        // get (-1080,0,0,h). That does not intersect, so it widens to (-2160,0,1080,h) and clips
        // to (0,0,1080,h).
        globalVisible.inset(-screenWidth, 0);
        if (globalVisible.intersect(0, 0, getWidth(), getHeight())) {
            this.pageDrawable.setPageBounds(globalVisible);
            return true;
        }
        // Undoes the horizontal widening and widens by screenHeight above and below instead, for
        // pages stacked vertically.
        globalVisible.inset(screenWidth, -screenHeight);
        if (globalVisible.intersect(0, 0, getWidth(), getHeight())) {
            this.pageDrawable.setPageBounds(globalVisible);
            return true;
        }
        // A page more than a screen away gets empty bounds.
        globalVisible.setEmpty();
        this.pageDrawable.setPageBounds(globalVisible);
        return true;
    }

    /**
     * Paint order: page drawable, overlay hook, embedded content when loaded, the temporary
     * highlight, then the children through super.draw. When the document is missing or closed,
     * nothing is drawn, not even the children.
     */
    @Override
    public void draw(Canvas canvas) {
        Document doc = this.reader.getDocument();
        // Returns before super.draw, so children and the top layer are not drawn for a closed
        // document either.
        if (null == doc || doc.isClosed()) {
            return;
        }
        if (null != this.pageDrawable) {
            // The visible part is turned into view coordinates by subtracting the global offset.
            // The drawable is told only that part.
            if (getGlobalVisibleRect(this.tempVisibleRect, this.tempPoint)) {
                this.tempVisibleRect.offset(-this.tempPoint.x, -this.tempPoint.y);
                this.pageDrawable.setPageBounds(this.tempVisibleRect);
            }
            this.pageDrawable.setBounds(0, 0, getWidth(), getHeight());
            // The view's drawing time is passed along, so timed effects in the drawable follow the
            // view's frame clock.
            this.pageDrawable.drawWithTime(canvas, getDrawingTime());
            drawPageOverlay(canvas);
            if (this.pageDrawable.isPageLoaded()) {
                drawPageContent(canvas);
            }
        }
        // Drawn after the page content and before the children, so the top layer's selection and
        // annotations stay above it.
        drawTempHighlight(canvas);
        // Draws the child views.
        super.draw(canvas);
    }

    protected void drawPageOverlay(Canvas canvas) {
        if (!settings.isDoublePage()) {
        }
    }

    /**
     * When this view, or an ancestor, becomes invisible or gone, the drawable's cache is cleared.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE && null != this.pageDrawable) {
            this.pageDrawable.clearCache();
        }
    }

    /**
     * FrameLayout places the children first. Then gallery and sequence views are moved to the
     * rectangles the drawable reports. The other content views are placed with setX/setY when they
     * are created.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (null == this.pageDrawable) {
            return;
        }
        if (null != this.pageDrawable) {
            this.pageDrawable.setBounds(0, 0, right - left, bottom - top);
        }
        // These loops use array positions as drawable indices, so the arrays must still match the
        // drawable's current counts. clearChildViews empties them whenever the page changes.
        for (int i = 0; i < this.galleryViews.length; i++) {
            Rect bounds = this.pageDrawable.getBlockRect(i);
            this.galleryViews[i].layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        for (int i2 = 0; i2 < this.sequenceLayouts.length; i2++) {
            Rect bounds = this.pageDrawable.getSelectionRect(i2);
            this.sequenceLayouts[i2].layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    /**
     * Builds one set of child views per embedded object type, each array sized by a count getter
     * on the drawable and filled by index. It expects clearChildViews to have run first. Views are
     * added with addViewInLayout, which does not request a new layout pass.
     */
    private void layoutPageContent() {
        if (this.pageDrawable.isPageLoaded()) {
            // A page whose only paragraph is an object of type 12 gets no play icons; playVideos
            // handles that type. Otherwise every paragraph gets the MEDIA_PLAY icon, drawn by
            // drawMediaDrawables.
            if (this.getPageDrawable().getParagraphCount() == 1 && this.getPageDrawable().getVideoInfo(0).mObjType == 12) {
                this.mediaDrawables = new Drawable[0];
            } else {
                this.mediaDrawables = new Drawable[this.getPageDrawable().getParagraphCount()];
                for (int i = 0; i < this.mediaDrawables.length; i++) {
                    this.mediaDrawables[i] = this.reader.getIcon(ReadingIcon.MEDIA_PLAY);
                }
            }
            // One GIF view per entry, each filling the parent, or half the reading width in
            // double-page mode. The drawable's alpha is lowered before it is shown.
            this.gifViews = new QzeGifView[this.pageDrawable.getPageCount()];
            for (int i6 = 0; i6 < this.gifViews.length; ++i6) {
                GifPage gifPage = pageDrawable.getUnderline(i6);
                QzeGifView view = new QzeGifView(this.getContext());
                GifDrawable gifDrawable = gifPage.getGif();
                gifDrawable.setAlpha(0x64);
                view.setImageDrawable(gifDrawable);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (settings.isDoublePage()) {
                    addViewInLayout(view, getChildCount(), new LayoutParams(settings.getReadingWidth() / 2, -1), true);
                } else
                    addViewInLayout(view, getChildCount(), new LayoutParams(-1, -1), true);
                this.gifViews[i6] = view;
            }
            // Gallery views get exact measure specs and a layout from the drawable's block rect.
            // onLayout repeats the layout on every later pass.
            this.galleryViews = new GalleryView[this.pageDrawable.getSectionCount()];
            for (int i2 = 0; i2 < this.galleryViews.length; i2++) {
                GalleryData data = this.pageDrawable.getTextRun(i2);
                Rect bounds = this.pageDrawable.getBlockRect(i2);
                GalleryView view = new GalleryView(getContext());
                view.bind(data, i2);
                addViewInLayout(view, getChildCount(), new LayoutParams(-2, -2), true);
                // Measuring with EXACTLY specs fixes the view's size to the block rect, whatever
                // the wrap-content layout params say.
                view.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
                view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
                this.galleryViews[i2] = view;
            }
            // Sequence layouts are measured and laid out before setup, so setup gets a view that
            // already has its final size and the same bounds.
            this.sequenceLayouts = new SequenceLayout[this.pageDrawable.getWordCount()];
            for (int i3 = 0; i3 < this.sequenceLayouts.length; i3++) {
                GalleryData data = this.pageDrawable.getTextRunAt(i3);
                Rect bounds = this.pageDrawable.getSelectionRect(i3);
                SequenceLayout layout = new SequenceLayout(this.getContext());
                addViewInLayout(layout, getChildCount(), new LayoutParams(-2, -2), true);
                layout.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
                layout.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
                // The view passes itself to setup, so the sequence layout can refer back to this
                // page view.
                layout.setup(this.getContext(), data, bounds, this);
                this.sequenceLayouts[i3] = layout;
            }
            // GIF browsers are placed through translation (setX/setY). With FrameLayout's default
            // top-left placement, they end up at the caption rect's corner, sized exactly to it.
            this.gifBrowsers = new QzGifBroswer[this.pageDrawable.getCharCount()];
            for (int i = 0; i < gifBrowsers.length; ++i) {
                GifPage gifPage = pageDrawable.getDecoration(i);
                Rect r = pageDrawable.getCaptionRect(i);
                QzGifBroswer gifBroswer = new QzGifBroswer(getContext(), gifPage);
                gifBroswer.setX(r.left);
                gifBroswer.setY(r.top);
                FrameLayout.LayoutParams gifLayout = new LayoutParams(r.width(), r.height());
                addViewInLayout(gifBroswer, getChildCount(), gifLayout, true);
                gifBroswer.showGif();
                gifBrowsers[i] = gifBroswer;
            }
            // Each callout browser gets a data source that renders thumbnails, resolves links and
            // opens streams through this page's drawable. The double-page flag is sent as the
            // string "true" or "false".
            this.multiCalloutBrowsers = new QzMultiCalloutViewBrowser[this.pageDrawable.getRowCount()];
            for (int i2 = 0; i2 < this.multiCalloutBrowsers.length; i2++) {
                final Section info = this.pageDrawable.getPageInfo(i2);
                Rect bounds = this.pageDrawable.getIconRect(i2);
                QzMultiCalloutViewBrowser view = new QzMultiCalloutViewBrowser(getContext());
                addViewInLayout(view, getChildCount(), new LayoutParams(-2, -2), true);
                view.bindPage(bounds, info);
                // The anonymous source reads the pageDrawable field at call time, not the drawable
                // from when the view was built.
                view.setListener(new QzMultiCalloutViewBrowser.CalloutDataSource() {
                    @Override
                    public Bitmap getThumbnail(int pageIndex, int options, Rect bounds) {
                        return pageDrawable.renderCallout(pageIndex, options, bounds, info.getMultiCallout(), "" + settings.isDoublePage());
                    }

                    @Override
                    public TilePage resolveLink(int type, String ctype, String ref, QzFlowPosition pos) {
                        return pageDrawable.createFlowPage(type, ctype, ref, pos);
                    }

                    @Override
                    public QzStream openStream(String name) {
                        return pageDrawable.openStream(name);
                    }
                });
                multiCalloutBrowsers[i2] = view;
            }
            // The array holds one slot per visible line. Only lines of kind 16 or 17 get a
            // browser, so other slots stay null, and every later loop over eduTestBrowsers checks
            // for null.
            final int lineCount = pageDrawable.getVisibleLineCount();
            this.eduTestBrowsers = new QzEduTestBrowser[lineCount];
            for (int index = 0; index < this.eduTestBrowsers.length; ++index) {
                final Column style = pageDrawable.getStyleAt(index);
                Rect r = pageDrawable.getCellRect(index);
                QzeExercise data = style.getQzeExercise();
                final Exercise body = style.getExercise();
                // Kind 16 is placed at the cell rect, shifted 30dp to the left and widened by
                // 55dp.
                if (style.getPageKind() == 16) {
                    body.source = data;
                    QzEduTestBrowser testBrowser = new QzEduTestBrowser(getContext());
                    // dip2px turns dp into pixels. At density 2 the browser starts 60px left of
                    // the cell and is 110px wider than it.
                    testBrowser.setX(r.left - DensityUtil.dip2px(getContext(), 30.0F));
                    testBrowser.setY(r.top);
                    testBrowser.populate(r, body);
                    addViewInLayout(testBrowser, getChildCount(), new LayoutParams(r.width() + DensityUtil.dip2px(getContext(), 55.0F), r.height()), true);
                    eduTestBrowsers[index] = testBrowser;
                }
                // Kind 17 gets a box whose width comes from the page, not the cell: the whole
                // width on a single page, or one half on a spread. Its height is the cell height,
                // capped at the view height.
                if (style.getPageKind() == 17) {
                    Rect bounds = new Rect();
                    // On a spread with one test, the half is chosen by the cell's right edge.
                    // Example: view width 2000, r.right 1500 > 1000, so the box is
                    // (1000,0,2000,min(r.height,height)).
                    if (settings.isDoublePage()) {
                        // With more than two tests on a spread, bounds stay (0,0,0,0) and the
                        // browser is created with zero size.
                        if (lineCount == 1) {
                            if (r.right > getWidth() / 2) {
                                bounds.left = getWidth() / 2;
                                bounds.top = 0;
                                bounds.right = getWidth();
                                bounds.bottom = r.height();
                                if (bounds.bottom > getHeight()) {
                                    bounds.bottom = getHeight();
                                }
                            } else {
                                bounds.left = 0;
                                bounds.top = 0;
                                bounds.right = getWidth() / 2;
                                bounds.bottom = r.height();
                                if (bounds.bottom > getHeight())
                                    bounds.bottom = getHeight();
                            }
                        } else if (lineCount == 2) {
                            // With two tests on a spread, the first goes to the left half and the
                            // second to the right half, whatever their own rects are.
                            if (index == 0) {
                                bounds.left = 0;
                                bounds.top = 0;
                                bounds.right = getWidth() / 2;
                                bounds.bottom = r.height();
                                if (bounds.bottom > getHeight())
                                    bounds.bottom = getHeight();
                            } else if (index == 1) {
                                bounds.left = getWidth() / 2;
                                bounds.top = 0;
                                bounds.right = getWidth();
                                bounds.bottom = r.height();
                                if (bounds.bottom > getHeight()) {
                                    bounds.bottom = getHeight();
                                }
                            }
                        }

                    } else {
                        // Single page: full width from the top edge.
                        bounds.left = 0;
                        bounds.top = 0;
                        bounds.right = getWidth();
                        bounds.bottom = r.height();
                        if (bounds.bottom > getHeight())
                            bounds.bottom = getHeight();
                    }
                    QzEduTestBrowser testBrowser = new QzEduTestBrowser(getContext());
                    // The callback renders exercise images through the drawable, passing the
                    // exercise data captured above and the double-page flag as a string. It is
                    // cleared again in clearChildViews.
                    testBrowser.setCallback(new QzEduTestBrowser.BrowserCallback() {

                        @Override
                        public Bitmap loadBitmap(int pageIndex, int styleIndex, String content, int style,
                                        Rect size, String zipPath) {
                            return pageDrawable
                                    .renderRegionSingle(pageIndex, styleIndex, content,
                                            style, size, data, zipPath, "" + settings.isDoublePage());
                        }

                        @Override
                        public ArrayList<Bitmap> loadBitmaps(int pageIndex, int styleIndex, String content, int style,
                                   Rect size, String zipPath) {
                            return pageDrawable
                                    .renderAll(pageIndex, styleIndex, content, style, size,
                                            data, zipPath, "" + settings.isDoublePage());
                        }

                        // This variant returns no bitmap.
                        @Override
                        public Bitmap getBitmap(int pageIndex, int styleIndex, Rect size,
                                        int answerwidth, int currentmode) {
                            return null;
                        }
                    });
                    // The position is set before the view is added, and setupLayout gets the same
                    // bounds that sized the layout params.
                    testBrowser.setX(bounds.left);
                    testBrowser.setY(bounds.top);
                    body.totalScore = index;
                    addViewInLayout(testBrowser, getChildCount(), new LayoutParams(bounds.width(), bounds.height()), true);
                    testBrowser.setupLayout(bounds, body);
                    eduTestBrowsers[index] = testBrowser;
                }
            }
            // 3D layouts are sized by exact measure specs and then set up with setupViews.
            this.layouts3d = new Qz3dFrameLayout[this.pageDrawable.getLineCount()];
            for (int i = 0; i < layouts3d.length; ++i) {
                Rect r = pageDrawable.getRectOfParagraph(i);
                ModelSource modelSource = pageDrawable.getLineAt(i);
                Qz3dFrameLayout browser = new Qz3dFrameLayout(getContext(), r, modelSource);
                browser.setX(r.left);
                browser.setY(r.top);
                LayoutParams layout3d = new LayoutParams(r.width(), r.height());
                addViewInLayout(browser, getChildCount(), layout3d, true);
                browser.measure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
                browser.setupViews();
                layouts3d[i] = browser;
            }
            // Panorama browsers are built like the 3D layouts but without a setup call. startMedia
            // later calls showHint on each.
            int count = this.pageDrawable.getColumnCount();
            this.panoramicBrowsers = new QzPanoramicBrowser[count];
            for (int i = 0; i < count; ++i) {
                Rect r = pageDrawable.getParagraphRect(i);
                PageGroup pageGroup = pageDrawable.getPageGroup(i);
                QzPanoramicBrowser browser = new QzPanoramicBrowser(getContext(), pageGroup, r);
                browser.setX(r.left);
                browser.setY(r.top);
                LayoutParams layout3d = new LayoutParams(r.width(), r.height());
                addViewInLayout(browser, getChildCount(), layout3d, true);
                browser.measure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
                panoramicBrowsers[i] = browser;
            }
            // Each audio item is given its sentence index and its rect on the page before the
            // browser gets the data, so the browser can find it there.
            int sentenceCount = this.pageDrawable.getSentenceCount();
            this.paraAudioBrowsers = new QzParaAudiosBrowser[sentenceCount];
            for (int i = 0; i < sentenceCount; ++i) {
                ParaAudiosInfo paraAudiosInfo = this.pageDrawable.getParaAudioAt(i);
                // A sentence without items still gets a browser, so paraAudioBrowsers always has
                // getSentenceCount() entries with no nulls.
                if (paraAudiosInfo.items != null) {
                    for (int j = 0; j < paraAudiosInfo.items.size(); ++j) {
                        ParaAudioItem item = paraAudiosInfo.items.get(j);
                        item.pageIndex = i;
                        item.bounds = pageDrawable.getRectForIndex(i, j);
                    }
                }
                QzParaAudiosBrowser browser = new QzParaAudiosBrowser(getContext(),
                        new QzParaAudiosBrowser.BitmapProvider() {
                            @Override
                            public Bitmap createBitmap(int sentenceIndex,
                                                       Rect region) {
                                return pageDrawable.renderPageBitmap(sentenceIndex, region);
                            }
                        });
                browser.setData(i, paraAudiosInfo);
                // Zero-sized layout params, so the browser takes no space in the FrameLayout.
                addViewInLayout(browser, getChildCount(), new LayoutParams(0, 0), true);
                paraAudioBrowsers[i] = browser;
            }
            // Posters go to the interaction view, and animation layouts are added last among the
            // content views.
            addPosters();
            addAnimationLayouts();
            // Moves the interaction view above every content view added here, so it is drawn on
            // top and gets touch events first.
            this.bringChildToFront(interactionView);
        }
    }

    /**
     * One PosterView per index up to getStartOffset(), each built from the image and its footnote
     * rect. They are handed to the interaction view and are not children of this view.
     */
    private void addPosters() {
        for (int i = 0; i < pageDrawable.getStartOffset(); ++i) {
            final BitmapItem posterInfo = pageDrawable.getImageAt(i);
            Rect posterRect = pageDrawable.getFootnoteRect(i);
            final PosterView poster = new PosterView(getContext(), posterInfo, posterRect);
            // The two null arguments are passed as they are to showPage.
            interactionView.showPage(poster, null, null);
        }
    }

    /**
     * Builds one animation layout per index up to getPageHeightPx(). Each is measured to its
     * border rect, positioned by translation and added without a new layout pass.
     */
    private void addAnimationLayouts() {
        animationLayouts = new QzAnimationFramelayout[pageDrawable.getPageHeightPx()];
        // With a count of zero, the empty array just created stays, so getAnimationLayout returns
        // null and the play and reset loops do nothing.
        if (animationLayouts.length <= 0) {
            return;
        }
        for (int i = 0; i < animationLayouts.length; ++i) {
            Rect r = pageDrawable.getBorderRect(i);
            PageLayout[] frames = pageDrawable.getLayers(i);
            QzAnimationFramelayout layout = new QzAnimationFramelayout(getContext(), frames, r);
            layout.setX(r.left);
            layout.setY(r.top);
            layout.measure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
            LayoutParams layout3d = new LayoutParams(r.width(), r.height());
            addViewInLayout(layout, getChildCount(), layout3d, true);
            animationLayouts[i] = layout;
        }
    }

    /**
     * Called from the top layer's draw. The reader maps each highlight drawable to its segments,
     * and every segment's part on this page is painted with that drawable, once per line rect.
     */
    private void drawHighlights(Canvas canvas) {
        if (null == this.pageDrawable || !this.pageDrawable.isPageLoaded()) {
            return;
        } else {
            // Null entries in the map, either key or value, are skipped.
            Map<Drawable, List<Segment>> map = reader.getHighlights();
            if (map == null) {
                return;
            }
            Iterator<Map.Entry<Drawable, List<Segment>>> iterator = map.entrySet().iterator();
            // The page's current position is read once and used for every segment.
            Segment pageSpan = this.pageDrawable.getCurrentPosition();
            while (iterator.hasNext()) {
                Map.Entry<Drawable, List<Segment>> entry = iterator.next();
                Drawable drawable = entry.getKey();
                List<Segment> highlights = entry.getValue();
                if (drawable == null || highlights == null) {
                    continue;
                } else {
                    for (Segment h : highlights) {
                        Segment start = h.intersect(pageSpan);
                        // An empty intersection means the highlight has nothing on this page.
                        if (start.isInside()) {
                            continue;
                        } else {
                            Rect[] rects = this.pageDrawable.getRectsOf(start);
                            for (int i = 0; i < rects.length; ++i) {
                                drawable.setBounds(rects[i]);
                                drawable.draw(canvas);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Draws the reader's active colored text by painting the highlight page clipped to the text's
     * line rects on this page. It does nothing without a loaded highlight page, without active
     * text, or when the text is not on this page.
     */
    private void drawTempHighlight(Canvas canvas) {
        if (null == this.highlightPage) { return; }
        if (!this.highlightPage.isPageLoaded()) { return; }
        Segment temp = this.reader.getActiveColorText();
        if (null != temp && !temp.isInside()) {
            Segment pageSpan = this.pageDrawable.getCurrentPosition();
            Segment page = temp.intersect(pageSpan);
            if (page.isInside()) {
                return;
            }
            // Cleared right before painting, so only invalidations made during the loop below
            // leave it set.
            this.highlightDirty = false;
            Rect[] rects = this.pageDrawable.getRectsOf(page);
            this.highlightPage.setBounds(this.pageDrawable.getBounds());
            for (int i = 0; i < rects.length; ++i) {
                canvas.save();
                canvas.clipRect(rects[i]);
                this.highlightPage.draw(canvas);
                canvas.restore();
            }
            // If the highlight page invalidated while it was being drawn, the normal page is
            // painted over the same rects. That part then shows the page content, and the coming
            // redraw tries the highlight again.
            if (this.highlightDirty) {
                for (int i = 0; i < rects.length; ++i) {
                    canvas.save();
                    canvas.clipRect(rects[i]);
                    this.pageDrawable.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Fills the selection's line rects on this page with the reader's selection drawable, then
     * adds the start and end handles when the reader shows them. A handle whose bounds are empty
     * is left out.
     */
    private void drawSelection(Canvas canvas) {
        Segment selection = this.reader.getSelection();
        if (selection == null) {
            return;
        } else {
            if (null == this.pageDrawable || !this.pageDrawable.isPageLoaded()) { return; }
            Segment pageSpan = this.pageDrawable.getCurrentPosition();
            Segment page = selection.intersect(pageSpan);
            if (page.isInside()) {
                return;
            }
            Rect[] rects = this.pageDrawable.getRectsOf(page);
            Drawable drawable = this.reader.getSelectionDrawable();
            for (int i = 0; i < rects.length; ++i) {
                drawable.setBounds(rects[i]);
                drawable.draw(canvas);
            }
            // Handles are drawn only when the reader says they are shown. The fill above is drawn
            // either way.
            if (!this.reader.isSelectionIndicatorShown()) { return; }
            Rect start = getSelectionStartIndicatorBounds();
            Rect end = getSelectionEndIndicatorBounds();
            if (!start.isEmpty()) {
                DensityUtil.drawDrawable(canvas, this.reader.getIcon(ReadingIcon.SELECTION_INDICATOR_START), start, Gravity.CENTER);
            }
            if (!end.isEmpty()) {
                DensityUtil.drawDrawable(canvas, this.reader.getIcon(ReadingIcon.SELECTION_INDICATOR_END), end, Gravity.CENTER);
            }
        }
    }

    /**
     * Rebuilds the bookmark and comment lists of this page on every top-layer draw, and draws
     * comment underlines as it goes. The lists are cleared first, so they stay empty while the
     * page is not loaded or the reader has no annotations.
     */
    private void drawAnnotations(Canvas canvas) {
        // getPageMarks and getPageComments report whatever the last top-layer draw found.
        this.pageComments.clear();
        this.pageMarks.clear();
        Annotation[] marks = this.reader.getAnnotations();
        if (null == marks) { return; }
        if (null == this.pageDrawable || !this.pageDrawable.isPageLoaded()) { return; }
        Segment range = this.pageDrawable.getCurrentPosition();
        for (Annotation mark : marks) {
            // The annotation's start and end are cast to Leaf to build a selection. Annotations
            // for which no selection is built are skipped.
            Segment segment = this.reader.getDocument().createSelection((Leaf) mark.getStart(), (Leaf) mark.getEnd());
            if (segment == null) {
                continue;
            } else if (mark instanceof Bookmark && range.contains(mark.getStart())) {
                // A bookmark belongs to this page when the page range contains its start, even if
                // the rest lies elsewhere.
                this.pageMarks.add((Bookmark) mark);
            } else if (mark instanceof HighlightComment && !segment.isInside()) {
                // Comments are recorded and drawn only when their part on this page has at least
                // one line rect.
                Segment spans = range.intersect(segment);
                if (spans.isInside()) {
                    continue;
                } else {
                    HighlightComment highlightComment = (HighlightComment) mark;
                    Rect[] rects = this.pageDrawable.getRectsOf(spans);
                    if (rects == null || rects.length == 0) {
                        continue;
                    } else {
                        this.pageComments.add(mark);
                        drawNoteAnnotation(highlightComment, rects, canvas);
                        continue;
                    }
                }
            }
        }
        // The bookmark icon is drawn once per page, however many bookmarks fall on it.
        if (this.pageMarks.size() > 0) {
            drawBookmark(canvas);
        }
    }

    /**
     * Draws the bookmark icon at the top right, 15dp in from the right edge, unless
     * setIsHideMarkIcon hid it. The work rect comes from a pool and goes back after use.
     */
    private void drawBookmark(Canvas canvas) {
        if (this.showBookmark) {
            Rect area = DensityUtil.RECT_POOL.acquire();
            area.set(0, 0, getWidth(), getHeight());
            // At density 2, a 1080px view puts the icon's right edge at 1050.
            area.right -= DensityUtil.dip2px(getContext(), 15.0F);
            DensityUtil.drawDrawable(canvas, this.reader.getIcon(ReadingIcon.BOOK_MARK), area, Gravity.RIGHT | Gravity.TOP);
            DensityUtil.RECT_POOL.release(area);
        }
    }

    /**
     * Underlines each line rect of a comment in the comment's color, placing the line on the left,
     * right or bottom edge by writing direction. When the comment has note text, a note icon is
     * drawn next to the last rect.
     */
    private void drawNoteAnnotation(HighlightComment note, Rect[] rects, Canvas canvas) {
        GravityLineDrawable drawable = new GravityLineDrawable();
        // The width grows with the square root of the font size: fontSize 16 gives 0.618 * 4 =
        // 2.472 pixels.
        drawable.setStrokeWidth(this.getTextUnderlineWidth());
        drawable.setColor(note.getColor());
        // Full alpha on an opaque theme; otherwise the page style's scale times 255, rounded.
        // Example: scale 0.5 gives round(127.5) = 128.
        drawable.setAlpha(this.pageDrawable.getTheme().isOpaque() ? 255 : Math.round(this.pageDrawable.getPageStyle().scale * 255.0F));

        // Right-to-left text is underlined on the left edge of each rect, left-to-right on the
        // right edge, and any other direction on the bottom edge.
        if (this.reader.getDocument().getWritingDirection() == PageDirection.RIGHT_TO_LEFT) {
            drawable.setGravity(Gravity.LEFT);
        } else if (this.reader.getDocument().getWritingDirection() == PageDirection.LEFT_TO_RIGHT) {
            drawable.setGravity(Gravity.RIGHT);
        } else {
            drawable.setGravity(Gravity.BOTTOM);
        }
        for (int i = 0; i < rects.length; ++i) {
            drawable.setBounds(rects[i].left, rects[i].top, rects[i].right, rects[i].bottom);
            drawable.draw(canvas);
        }
        // The icon is placed at the last rect. For left-to-right text and a 24x24 icon with the
        // rect ending at right 500, bottom 300, it spans (488,300,512,324). Half the icon's height
        // is used as the horizontal shift.
        if (!TextUtils.isEmpty(note.getNoteText())) {
            Drawable noteIcon = this.reader.getIcon(ReadingIcon.BOOK_NOTE);
            final int left;
            final int top;
            if (this.reader.getDocument().getWritingDirection() == PageDirection.LEFT_TO_RIGHT) {
                // The last rect is the last line of the comment on this page.
                left = rects[rects.length - 1].right - noteIcon.getIntrinsicHeight() / 2;
                top = rects[rects.length - 1].bottom;
            } else if (this.reader.getDocument().getWritingDirection() == PageDirection.RIGHT_TO_LEFT) {
                left = rects[rects.length - 1].left - noteIcon.getIntrinsicHeight() / 2;
                top = rects[rects.length - 1].bottom;
            } else {
                left = rects[rects.length - 1].right;
                top = rects[rects.length - 1].bottom - noteIcon.getIntrinsicHeight() / 2;
            }
            noteIcon.setBounds(left, top, left + noteIcon.getIntrinsicWidth(), top + noteIcon.getIntrinsicHeight());
            noteIcon.draw(canvas);
        }
    }

    /**
     * Paints per-object decorations in a fixed order: images, GIF frames, video placeholders, play
     * icons, gallery and sequence shadows, code-block icons, then 3D and panorama frames. The
     * canvas state is saved around all of them. Each helper indexes the same drawable getters used
     * in layoutPageContent.
     */
    protected void drawPageContent(Canvas canvas) {
        canvas.save();
        drawImages(canvas);
        drawGifFrames(canvas);
        drawVideoPlaceholders(canvas);
        drawMediaDrawables(canvas);
        drawGalleryBorders(canvas);
        drawSequenceBorders(canvas);
        drawCodeBlocks(canvas);
        draw3dFrames(canvas);
        drawPanoramicFrames(canvas);
        canvas.restore();
    }

    /**
     * Draws the style's foreground frame, grown by 21 pixels on each side, only for panorama
     * groups that are empty.
     */
    private void drawPanoramicFrames(Canvas canvas) {
        for (int i = 0; i < pageDrawable.getColumnCount(); ++i) {
            PageGroup group = pageDrawable.getPageGroup(i);
            // Non-empty groups get no frame here.
            if (group.isEmpty()) {
                Rect r = pageDrawable.getParagraphRect(i);
                Rect dst = pageDrawable.getPageStyle().foreground.getBounds();
                dst.set(r);
                // A negative inset grows the rect. A 300x200 rect at (100,100) becomes
                // (79,79,421,321).
                dst.inset(-3 * 7, -3 * 7);
                pageDrawable.getPageStyle().foreground.setBounds(dst);
                pageDrawable.getPageStyle().foreground.draw(canvas);
            }
        }
    }

    /**
     * Every 3D slot gets the grown foreground frame, with no condition.
     */
    private void draw3dFrames(Canvas canvas) {
        for (int i = 0; i < pageDrawable.getLineCount(); ++i) {
            Rect r = pageDrawable.getRectOfParagraph(i);
            Rect dst = pageDrawable.getPageStyle().foreground.getBounds();
            dst.set(r);
            dst.inset(-3 * 7, -3 * 7);
            pageDrawable.getPageStyle().foreground.setBounds(dst);
            pageDrawable.getPageStyle().foreground.draw(canvas);
        }
    }

    /**
     * Frames are drawn only for GIF entries that exist and whose model is 0 or 1.
     */
    private void drawGifFrames(Canvas canvas) {
        for (int i = 0; i < pageDrawable.getCharCount(); ++i) {
            GifPage gifPage = pageDrawable.getDecoration(i);
            if (gifPage == null) {
                continue;
            }
            // Any other model value is skipped.
            if (gifPage.getModel() != 0 && gifPage.getModel() != 1) {
                continue;
            }
            Rect r = pageDrawable.getCaptionRect(i);
            Rect dst = pageDrawable.getPageStyle().foreground.getBounds();
            dst.set(r);
            dst.inset(-3 * 7, -3 * 7);
            pageDrawable.getPageStyle().foreground.setBounds(dst);
            pageDrawable.getPageStyle().foreground.draw(canvas);
        }
    }

    /**
     * Puts the CODE_BLOCK icon, 40dp square, in the bottom-right corner of each text run rect.
     * When the reader has no such icon, nothing is drawn.
     */
    private void drawCodeBlocks(Canvas canvas) {
        canvas.save();
        for (int i = 0; i < pageDrawable.getTextRunCount(); ++i) {
            Drawable ds = this.reader.getIcon(ReadingIcon.CODE_BLOCK);
            if (ds == null) {
                continue;
            }
            // At density 2 this is 80px, so a run rect (0,0,400,300) gets the icon at
            // (320,220,400,300).
            final int w = DensityUtil.dip2px(getContext(), 40.0F);
            final int h = DensityUtil.dip2px(getContext(), 40.0F);
            Rect r = new Rect(this.getPageDrawable().getTextRunRect(i));
            // The rect is copied first, so the drawable's own rect is left as it was.
            r.left = r.right - w;
            r.top = r.bottom - h;
            ds.setBounds(r);
            ds.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Decodes each paragraph's placeholder bytes and scales the bitmap into the margin rect, over
     * the grown foreground frame when the style has one.
     */
    private void drawVideoPlaceholders(Canvas canvas) {
        for (int i = 0; i < this.pageDrawable.getParagraphCount(); ++i) {
            QzVideoInfo videoInfo = this.pageDrawable.getVideoInfo(i);
            Rect r = this.pageDrawable.getMarginRect(i);
            // The loop stops at the first paragraph without placeholder bytes, so placeholders
            // after it are not drawn.
            if (null == videoInfo.mPlaceImageContent || videoInfo.mPlaceLength <= 0) {
                break;
            }
            // The bitmap is decoded again on every draw, from the first mPlaceLength bytes.
            Bitmap bm = BitmapFactory.decodeByteArray(videoInfo.mPlaceImageContent, 0, (int) videoInfo.mPlaceLength);
            tempBitmapRect.set(0, 0, bm.getWidth(), bm.getHeight());
            tempDestRect.set(r.left, r.top, r.right, r.bottom);
            if (this.pageDrawable.getPageStyle().foreground != null) {
                this.pageDrawable.getPageStyle().foreground.getBounds().set(tempDestRect);
                this.pageDrawable.getPageStyle().foreground.getBounds().inset(-3 * 7, -3 * 7);
                this.pageDrawable.getPageStyle().foreground.draw(canvas);
            }
            // The whole bitmap is scaled into the margin rect, so aspect ratio follows the rect.
            canvas.drawBitmap(bm, tempBitmapRect, tempDestRect, null);
        }
    }

    /**
     * Centers each non-null play icon at its intrinsic size in its paragraph's margin rect.
     * setMediaDrawable can change or null individual icons.
     */
    private void drawMediaDrawables(Canvas canvas) {
        canvas.save();
        for (int i = 0; i < this.mediaDrawables.length; i++) {
            Drawable p = this.mediaDrawables[i];
            if (null != p) {
                int w = p.getIntrinsicWidth();
                int h = p.getIntrinsicHeight();
                Rect r = new Rect(this.getPageDrawable().getMarginRect(i));
                // Insetting by half the spare room centers the icon: a 200x100 rect and a 40x40
                // icon give an inset of (80,30), leaving a 40x40 box in the middle.
                r.inset((r.width() - w) / 2, (r.height() - h) / 2);
                p.setBounds(r);
                p.draw(canvas);
            }
        }
        canvas.restore();
    }

    /**
     * Returns null for an index past the end instead of throwing.
     */
    public Drawable getMediaDrawable(int index) {
        assert (index < this.mediaDrawables.length);
        if (index >= this.mediaDrawables.length) {
            return null;
        }
        return this.mediaDrawables[index];
    }

    /**
     * Ignores an index past the end. A valid one replaces the icon and redraws.
     */
    public void setMediaDrawable(int index, Drawable d) {
        assert (index < this.mediaDrawables.length);
        if (index >= this.mediaDrawables.length) {
            return;
        }
        this.mediaDrawables[index] = d;
        invalidate();
    }

    /**
     * Stores the index and redraws.
     */
    public void setActiveMedia(int index) {
        this.activeMediaIndex = index;
        invalidate();
    }

    /**
     * No range check: an index outside the current gallery array throws.
     */
    public final GalleryView getGalleryView(int index) {
        return this.galleryViews[index];
    }

    /**
     * Returns null only when there are no animation layouts; any other out-of-range index throws.
     * getAnimationFrame checks the range fully.
     */
    public final QzAnimationFramelayout getAnimationLayout(int index) {
        if (this.animationLayouts.length == 0) {
            return null;
        }
        return this.animationLayouts[index];
    }

    /**
     * Only the top layer is redrawn, since drawBookmark runs inside its draw.
     */
    public void setIsHideMarkIcon(boolean hide) {
        this.showBookmark = !hide;
        this.topLayer.invalidate();
    }

    /**
     * Draws the bitmap of each highlighted link over the grown foreground frame, scaled into its
     * image rect. When the canvas has an IdListDrawFilter, indices it reports as allowed are
     * skipped here.
     */
    private void drawImages(Canvas canvas) {
        for (int i = 0; i < this.pageDrawable.getTotalPages(); ++i) {
            // The filter is read from the canvas, so whoever sets it on the canvas decides which
            // images are left out.
            if (canvas.getDrawFilter() != null) {
                if (canvas.getDrawFilter() instanceof IdListDrawFilter) {
                    if (((IdListDrawFilter) canvas.getDrawFilter()).isAllowed(i)) {
                        continue;
                    }
                }
            }
            final PageItem link = this.pageDrawable.getLinkAt(i);
            // Links that are not highlighted, or that have no bitmap, draw nothing.
            if (link.isHighlighted()) {
                Rect r = this.pageDrawable.getImageRect(i);
                Bitmap bm = link.getBitmap();
                if (bm != null) {
                    Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
                    Rect dst = new Rect(r.left, r.top, r.right, r.bottom);
                    if (this.pageDrawable.getPageStyle().foreground != null) {
                        Rect bound = new Rect(dst);
                        bound.inset(-3 * 7, -3 * 7);
                        this.pageDrawable.getPageStyle().foreground.setBounds(bound);
                        this.pageDrawable.getPageStyle().foreground.draw(canvas);
                    }
                    canvas.drawBitmap(bm, src, dst, null);
                }
            }
        }
    }

    /**
     * Draws the foreground shadow behind gallery images that ask for one. An IdListDrawFilter on
     * the canvas can exclude indices.
     */
    private void drawGalleryBorders(Canvas canvas) {
        for (int i = 0; i < this.pageDrawable.getSectionCount(); i++) {
            if (canvas.getDrawFilter() != null) {
                if (canvas.getDrawFilter() instanceof IdListDrawFilter) {
                    if (((IdListDrawFilter) canvas.getDrawFilter()).isExcluded(i)) {
                        continue;
                    }
                }
            }
            GalleryData data = this.pageDrawable.getTextRun(i);
            // The image boundary is in gallery coordinates. It is moved by the block's top-left
            // corner to page coordinates, then grown by 21 pixels.
            if (data.needShadow) {
                Rect r1 = this.pageDrawable.getBlockRect(i);
                Rect r2 = data.getImageBoundary();
                Rect r = this.pageDrawable.getPageStyle().foreground.getBounds();
                r.set(r2);
                int newLeft = r1.left;
                int newTop = r1.top;
                // Example: boundary (10,10,110,60) in a block at (200,300) becomes
                // (210,310,310,360), then (189,289,331,381).
                r.offset(newLeft, newTop);
                r.inset(-3 * 7, -3 * 7);
                this.pageDrawable.getPageStyle().foreground.setBounds(r);
                this.pageDrawable.getPageStyle().foreground.draw(canvas);
            }
        }
    }

    /**
     * Like drawGalleryBorders, but for sequence layouts, with the shadow around the selection
     * rect. Null data is skipped.
     */
    private void drawSequenceBorders(Canvas canvas) {
        for (int i = 0; i < this.pageDrawable.getWordCount(); i++) {
            if (canvas.getDrawFilter() != null) {
                if (canvas.getDrawFilter() instanceof IdListDrawFilter) {
                    if (((IdListDrawFilter) canvas.getDrawFilter()).isExcluded(i)) {
                        continue;
                    }
                }
            }
            GalleryData data = this.pageDrawable.getTextRunAt(i);
            if (data == null) {
                continue;
            } else if (data.needShadow) {
                Rect r = this.pageDrawable.getSelectionRect(i);
                Rect drawRect = this.pageDrawable.getPageStyle().foreground.getBounds();
                drawRect.set(r);
                drawRect.inset(-3 * 7, -3 * 7);
                this.pageDrawable.getPageStyle().foreground.setBounds(drawRect);
                this.pageDrawable.getPageStyle().foreground.draw(canvas);
            }
        }
    }

    /**
     * The settings are cast to BookSettings to read fontSize.
     */
    private  float getTextUnderlineWidth() {
        return 0.618f * (float) (Math.sqrt(((com.syteria.reader.domain.epub.BookSettings) this.reader.getDocument().getSettings()).fontSize));
    }

    /**
     * Clears the timer-paused flag on every exercise browser. startMedia sets it.
     */
    public void pauseEduTests() {
        for (int i = 0; i < eduTestBrowsers.length; i++) {
            if (eduTestBrowsers[i] != null) eduTestBrowsers[i].setTimerPaused(false);
        }
    }

    /**
     * Starts page media once the page is ready. played is set before the animation layouts play,
     * so a render ending later, in onPageClosed, plays its new animations too.
     */
    public void resumePlayback() {
        if (!this.isPageReady()) {
            // Polls every 50 ms until the page is ready. There is no retry limit, so this keeps
            // posting while the page never becomes ready.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    DocPageView.this.resumePlayback();
                }
            }, 50);
            return;
        }
        // Video selection, animation play and audio handling run in this order, and the exercise
        // timers are handled last.
        playVideos();
        played = true;
        stopAnimationLayouts();
        playParaAudios();
        pauseEduTests();
    }

    /**
     * Read as (isReady and a loaded drawable) or forceReady. Because of forceReady, a page with an
     * empty range counts as ready with no drawable.
     */
    public boolean isPageReady() {
        return isReady && null != this.pageDrawable && this.pageDrawable.isPageLoaded() || forceReady;
    }

    /**
     * Calls play on every animation layout.
     */
    private void stopAnimationLayouts() {
        for (int i = 0; i < animationLayouts.length; ++i) {
            animationLayouts[i].play();
        }
    }

    /**
     * Hands the first sentence with a current audio item to settings.hideCallout and pauses the
     * shared SimpleAudioPlayer when there is none.
     */
    private void playParaAudios() {
        int sentenceCount = this.pageDrawable.getSentenceCount();
        // With no sentences the player is paused here, and again below since no current item is
        // found.
        if (sentenceCount <= 0) {
            SimpleAudioPlayer.getInstance(getContext()).pause();
        }
        boolean flag = false;
        // The search stops at the first sentence with a current item.
        for (int i = 0; i < sentenceCount; ++i) {
            ParaAudiosInfo info = pageDrawable.getParaAudioAt(i);
            if (info.current != null) {
                settings.hideCallout(info.current);
                flag = true;
                break;
            }
        }
        if (!flag) {
            SimpleAudioPlayer.getInstance(getContext()).pause();
        }
    }

    /**
     * For every paragraph whose object type is 12, settings.onVideoSelected gets the video info,
     * its margin rect and its index.
     */
    private void playVideos() {
        int count = pageDrawable.getParagraphCount();
        for (int i = 0; i < count; ++i) {
            QzVideoInfo videoInfo = pageDrawable.getVideoInfo(i);
            if (videoInfo.mObjType == 12) {
                Rect r = pageDrawable.getMarginRect(i);
                settings.onVideoSelected(videoInfo, r, i);
            }
        }
    }

    /**
     * Resets page media for a new viewing: clears played, shows panorama hints, resets animation
     * frames, GIF center images and pan marks, and pauses exercise timers.
     */
    public void startMedia() {
        played = false;
        for (int i = 0; i < panoramicBrowsers.length; ++i) {
            panoramicBrowsers[i].showHint();
        }
        for (int i = 0; i < animationLayouts.length; ++i) {
            animationLayouts[i].resetFrames();
        }
        for (int i = 0; i < gifBrowsers.length; ++i) {
            QzGifBroswer gifBroswer = gifBrowsers[i];
            if (gifBroswer != null) {
                gifBroswer.resetCenterImage();
            }
        }
        for (int i = 0; i < sequenceLayouts.length; ++i) {
            SequenceLayout layout = sequenceLayouts[i];
            if (layout != null) {
                layout.showPanMark();
            }
        }
        for (int i = 0; i < eduTestBrowsers.length; i++) {
            if (eduTestBrowsers[i] != null) eduTestBrowsers[i].setTimerPaused(true);
        }
    }

    /** The animation layout of the page's animation at an index, or null. */
    public QzAnimationFramelayout getAnimationFrame(int index) {
        return index >= 0 && index < animationLayouts.length ? animationLayouts[index] : null;
    }

    /**
     * True when at least one sentence has a nonempty item list.
     */
    public boolean hasParaAudios() {
        int sentenceCount = this.pageDrawable.getSentenceCount();
        if (sentenceCount == 0) {
            return false;
        }
        for (int i = 0; i < sentenceCount; ++i) {
            ParaAudiosInfo info = pageDrawable.getParaAudioAt(i);
            if (info.items != null && info.items.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only browsers that report containing the item are asked to show it.
     */
    public void onParaAudioUpdated(ParaAudioItem item) {
        for (int i = 0; i < paraAudioBrowsers.length; ++i) {
            QzParaAudiosBrowser browser = paraAudioBrowsers[i];
            if (browser.containsItem(item)) {
                browser.showItem(item);
            }
        }
    }

    /**
     * Every paragraph-audio browser gets the new playback state.
     */
    public void onParaAudioStateChanged(ParaAudioPlayer.ParaPlaybackState state) {
        for (int i = 0; i < paraAudioBrowsers.length; ++i) {
            QzParaAudiosBrowser browser = paraAudioBrowsers[i];
            browser.onPlayStateChanged(state);
        }
    }

    /**
     * Releases each kind of content view in its own way, removes it without requesting a layout,
     * and replaces each array with an empty one. onLayout, the redraw callback and the media
     * methods then see no views until layoutPageContent runs again.
     */
    private void clearChildViews() {
        for (int i = 0; i < this.galleryViews.length; i++) {
            removeViewInLayout(this.galleryViews[i]);
        }
        // Gallery and sequence views are only removed; GIF views are recycled first.
        this.galleryViews = new GalleryView[0];

        for (int i = 0; i < this.sequenceLayouts.length; i++) {
            removeViewInLayout(this.sequenceLayouts[i]);
        }
        this.sequenceLayouts = new SequenceLayout[0];

        for (int i = 0; i < gifViews.length; ++i) {
            QzeGifView animLayout = gifViews[i];
            animLayout.recycle();
            removeViewInLayout(animLayout);
        }
        gifViews = new QzeGifView[0];

        for (int i = 0; i < gifBrowsers.length; ++i) {
            QzGifBroswer gifBroswer = gifBrowsers[i];
            gifBroswer.removeAllViews();
            gifBroswer.release();
            removeViewInLayout(gifBroswer);
        }
        gifBrowsers = new QzGifBroswer[0];

        // Exercise browsers may be null (see layoutPageContent), so those slots are skipped. Every
        // other array is expected to have no nulls.
        for (int i = 0; i < eduTestBrowsers.length; ++i) {
            final QzEduTestBrowser testBrowser = eduTestBrowsers[i];
            if (testBrowser == null) continue;
            testBrowser.setCallback(null);
            testBrowser.release();
            testBrowser.removeAllViews();
            removeViewInLayout(testBrowser);
        }
        eduTestBrowsers = new QzEduTestBrowser[0];
        for (int i = 0; i < multiCalloutBrowsers.length; i++) {
            QzMultiCalloutViewBrowser browser = multiCalloutBrowsers[i];
            browser.release();
            browser.removeAllViews();
            removeViewInLayout(browser);
        }
        multiCalloutBrowsers = new QzMultiCalloutViewBrowser[0];
        for (int i = 0; i < animationLayouts.length; ++i) {
            QzAnimationFramelayout animLayout = animationLayouts[i];
            removeViewInLayout(animLayout);
        }
        animationLayouts = new QzAnimationFramelayout[0];
        for (int i = 0; i < layouts3d.length; ++i) {
            Qz3dFrameLayout content = layouts3d[i];
            content.cancelLoad();
            content.removeAllViews();
            removeViewInLayout(content);
        }
        layouts3d = new Qz3dFrameLayout[0];
        for (int i = 0; i < panoramicBrowsers.length; ++i) {
            QzPanoramicBrowser panoramicLayout = panoramicBrowsers[i];
            panoramicLayout.stopScrolling();
            panoramicLayout.removeAllViews();
            removeViewInLayout(panoramicLayout);
        }
        panoramicBrowsers = new QzPanoramicBrowser[0];
        for (int i = 0; i < paraAudioBrowsers.length; ++i) {
            QzParaAudiosBrowser browser = paraAudioBrowsers[i];
            browser.reset();
            browser.removeAllViews();
            removeViewInLayout(browser);
        }
        paraAudioBrowsers = new QzParaAudiosBrowser[0];
        // The render state is dropped along with the child views.
        this.renderState = null;
    }

    /**
     * Empty hook. refreshPageState calls it before onPageReady.
     */
    protected void onPageChanged(Page2 page) {
    }

    /**
     * The live list, rebuilt by every drawAnnotations call, not a copy.
     */
    public LinkedList<Annotation> getPageMarks() {
        return this.pageMarks;
    }

    /**
     * A new array holding the comments found in the last draw.
     */
    public Annotation[] getPageComments() {
        return this.pageComments.toArray(new Annotation[0]);
    }

    /**
     * Receives onPageReady from refreshPageState.
     */
    private final PagesView.PageLayout pageListener;
    private LinkedList<Annotation> pageMarks = new LinkedList<>();
    private LinkedList<Annotation> pageComments = new LinkedList<>();
    private Page2 page = null;
    private PageDrawable pageDrawable = null;
    private PageDrawable highlightPage;
    private ReadingStub renderState = null;
    private boolean showBookmark = true;

    private View emptyView = null;
    private View foregroundView = null;
    private final Point tempPoint = new Point();
    private final Rect tempVisibleRect = new Rect();
    private final Rect tempBitmapRect = new Rect();
    private final Rect tempDestRect = new Rect();

    private GalleryView[] galleryViews = new GalleryView[0];
    private SequenceLayout[] sequenceLayouts = new SequenceLayout[0];
    private QzeGifView[] gifViews = new QzeGifView[0];
    private QzGifBroswer[] gifBrowsers = new QzGifBroswer[0];
    private QzEduTestBrowser[] eduTestBrowsers = new QzEduTestBrowser[0];
    private QzMultiCalloutViewBrowser[] multiCalloutBrowsers = new QzMultiCalloutViewBrowser[0];
    private QzAnimationFramelayout[] animationLayouts = new QzAnimationFramelayout[0];
    private Qz3dFrameLayout[] layouts3d = new Qz3dFrameLayout[0];
    private QzPanoramicBrowser[] panoramicBrowsers = new QzPanoramicBrowser[0];
    private QzParaAudiosBrowser[] paraAudioBrowsers = new QzParaAudiosBrowser[0];
    private int activeMediaIndex = -1;
    private Drawable[] mediaDrawables = new Drawable[0];
    private boolean isReady = false;
    private boolean played = false;
    /**
     * Looked up from the host context when the object is built. It provides double-page mode,
     * reading width, callout hiding and video selection.
     */
    private ReadingFeature settings = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class);

    /**
     * Redraws the page and all embedded child views.
     */
    private final class ChildViewsRedrawCallback implements Drawable.Callback {

        /**
         * Redraws this view, each content view that can change with the page, the top layer and
         * the interaction view.
         */
        @Override
        public void invalidateDrawable(Drawable who) {
            DocPageView.this.invalidate();
            for (int i = 0; i < galleryViews.length; ++i) {
                GalleryView view = galleryViews[i];
                if (view != null) {
                    view.invalidate();
                }
            }
            for (int i = 0; i < gifViews.length; ++i) {
                gifViews[i].invalidate();
            }
            for (int i = 0; i < sequenceLayouts.length; ++i) {
                SequenceLayout layout = sequenceLayouts[i];
                if (layout != null) {
                    layout.invalidate();
                }
            }
            for (int i = 0; i < eduTestBrowsers.length; ++i) {
                if (eduTestBrowsers[i] != null) eduTestBrowsers[i].invalidate();
            }
            for (int i = 0; i < gifBrowsers.length; ++i) {
                QzGifBroswer gifBroswer = gifBrowsers[i];
                if (gifBroswer != null) {
                    gifBroswer.invalidate();
                }
            }
            for (int i = 0; i < multiCalloutBrowsers.length; i++) {
                multiCalloutBrowsers[i].invalidate();
            }
            topLayer.invalidate();
            interactionView.invalidate();
        }

        /**
         * Scheduling requests from the drawable are ignored.
         */
        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) { }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) { }
    }

    /**
     * Callback for highlightPage. It sets highlightDirty, which drawTempHighlight reads after
     * painting that page.
     */
    private class PageInvalidateCallback implements Drawable.Callback {

        @Override
        public void invalidateDrawable(Drawable who) {
            // Flagged before invalidate(), so a draw in progress in drawTempHighlight sees it once
            // the loop ends.
            highlightDirty = true;
            DocPageView.this.invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) { }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) { }
    }
}
