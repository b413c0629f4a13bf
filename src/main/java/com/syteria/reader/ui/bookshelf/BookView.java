/*
 * Renders a bookshelf item for one book: a cover with a download overlay icon, plus name, latest
 * chapter count and status text. setBook stores the book and binds it, using BookStateProvider for
 * the status text. CoverStack holds the cover and overlay. When something is dropped onto this
 * item, getRectFor shrinks the cover into the top-right slot of a two-by-two layout, then adds the
 * dropped book's cover in the top-left slot, both held in place by static child transformations.
 * centerView is created lazily in getCenterView, and most other methods dereference it.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.reader.common.AnimationUtils2;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.domain.bookshelf.LicenseType;
import com.syteria.reader.domain.source.BookInfo;
import com.syteria.reader.ui.bookshelf.BookStateProvider.BookStateType;
import com.syteria.reader.ui.bookshelf.BookStateProvider.BookViewState;
import com.syteria.reader.ui.general.BookCoverView;
import com.syteria.reader.ui.general.TransferModes;
import com.syteria.reader.ui.general.drag.DropTarget;
import com.syteria.reader.ui.general.expandable.ViewMode;
import com.syteria.util.CommonUtils;

@SuppressWarnings("all")
public class BookView extends BookshelfItemView
{

    private class CoverStack extends FrameLayout
    {
        public ShadowImageView shadowImage;
        private BookCoverView          coverView;
        private View           newCover;
        /**
         * Each mini cover is 40% of the stack's width and height.
         */
        private float          scale     = 0.4f;
        /**
         * Set when the drop animation starts and cleared in bindCover. getDefaultFenceSize reads
         * it to choose the fence size.
         */
        private boolean        animating = false;

        public CoverStack(Context context)
        {
            super(context);
            // Lets children draw outside their own bounds while scaled and moved.
            setClipChildren(false);
            shadowImage = new ShadowImageView(getContext(), R.drawable.general__shared__download);
            coverView = new BookCoverView(getContext(), null);

            addView(coverView, new FrameLayout.LayoutParams(-1, -1));
            addView(shadowImage, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

            // Without this, the framework never asks getChildStaticTransformation for a matrix.
            setStaticTransformationsEnabled(true);
        }

        @Override
        protected boolean getChildStaticTransformation(View child, Transformation t)
        {
            // With no dropped cover present, every child draws untransformed.
            if (newCover == null)
                return false;
            t.clear();
            t.setTransformationType(Transformation.TYPE_MATRIX);
            Matrix matrix = t.getMatrix();

            int coverWidth = Math.round(getWidth() * scale);
            int coverHeight = Math.round(getHeight() * scale);
            Rect rect = getShadowRect();

            // Two covers and three equal gaps fill each axis inside the shadow insets. For
            // example, width 300 gives coverWidth 120; with left and right insets of 10, hgap is
            // (300-240-20)/3 = 13. coverView then moves to x 156 and newCover to x 23.
            int hgap = (getWidth() - coverWidth * 2 - rect.left - rect.right) / 3;
            int vgap = (getHeight() - coverHeight * 2 - rect.top - rect.bottom) / 3;
            if (child == coverView)
            {
                matrix.preScale(scale, scale);
                // preScale shrinks about the origin before postTranslate moves the child into its
                // slot.
                matrix.postTranslate(hgap * 2 + coverWidth + rect.left, vgap + rect.top);
            }
            else if (child == newCover)
            {
                matrix.preScale(scale, scale);
                matrix.postTranslate(hgap + rect.left, vgap + rect.top);
            }
            // Any other child, such as shadowImage, gets the cleared identity matrix and draws
            // normally.
            return true;
        }

        public Rect startCoverAnimation(final Book book)
        {
            animating = true;
            Rect rect = getShadowRect();

            // Uses the same geometry as getChildStaticTransformation, so the animation ends
            // exactly where the static transform later holds the cover.
            int coverWidth = Math.round(getWidth() * scale);
            int coverHeight = Math.round(getHeight() * scale);
            int hgap = (getWidth() - coverWidth * 2 - rect.left - rect.right) / 3;
            int vgap = (getHeight() - coverHeight * 2 - rect.top - rect.bottom) / 3;

            ScaleAnimation zoomOut = new ScaleAnimation(1.0f, scale, 1.0f, scale);
            TranslateAnimation move = new TranslateAnimation(0, hgap * 2 + coverWidth + rect.left, 0, vgap + rect.top);
            // true makes both animations share one interpolator.
            AnimationSet st = new AnimationSet(true);
            st.addAnimation(zoomOut);
            st.addAnimation(move);
            st.setDuration(200);

            // The dropped cover is added only after the animation ends. From then on newCover is
            // non-null, and the static transformation keeps coverView in its slot.
            Runnable postAnimation = new Runnable() {
                @Override
                public void run()
                {
                    newCover = createCoverView(book);
                    addView(newCover, new FrameLayout.LayoutParams(-1, -1));
                }
            };
            st.setAnimationListener(AnimationUtils2.createEndListener(coverView, postAnimation));

            coverView.startAnimation(st);

            // return rect of new cover in screen coord
            Rect screenRect = CommonUtils.getViewScreenRect(coverView);
            // The top-left slot is offset from coverView's screen origin by one gap plus the
            // inset, and sized to one scaled cover.
            screenRect.left += hgap + rect.left;
            screenRect.top += vgap + rect.top;
            screenRect.right = screenRect.left + coverWidth;
            screenRect.bottom = screenRect.top + coverHeight;

            return screenRect;
        }

        public void hideDownloadIcon(Book book)
        {
            shadowImage.setVisibility(View.INVISIBLE);
        }
        
        /**
         * Rebinds the cover, clears its progress and mask, and hides the download icon. It also
         * removes any dropped cover and clears animating, which ends the two-by-two layout.
         */
        public void bindCover(final Book book, BookViewState bookViewState)
        {
            coverView.clearAnimation();
            coverView.setCover(BookView.this.book);
            coverView.setProgress(-1.0F, false);

            coverView.setMaskColor(0);
            coverView.setCoverFrameStyle(BookCoverView.FrameStyle.GRID);
            coverView.setProgress(-1.0F, false);

            coverView.setMaskColor(0);

            this.hideDownloadIcon(book);
            // Starts a transfer when the overlay is tapped and the book's storage state and source
            // id meet the checks below.
            this.shadowImage.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // Consuming ACTION_DOWN is required for this listener to receive the
                        // ACTION_UP of the same gesture. That only happens when the storage state
                        // equals "0".
                        if ("0".equals(book.getStorageState()))
                            return true;
                        else
                            return false;

                    }
                    else if (MotionEvent.ACTION_UP == event.getAction())
                    {
                        if ("0".equals(book.getStorageState()))
                        {
                            if (!"0".equals(book.getSourceId()))
                            {
                                // Built from the book's online id and title, with the other fields
                                // empty or null.
                                BookInfo info = new BookInfo("", book.getOnlineId(), book.getOnlineTitle(), "", "", null);
                                BookshelfManager.getInstance().setBookInfo(info, TransferModes.TransferMode.Default, book);
                                // Percent from 0 to 100 is scaled to a 0 to 1 fraction, so 45
                                // becomes 0.45.
                                coverView.setProgress(book.getDownloadPercent() * 1.0F / 100, book.isDownloadPaused());
                                return true;
                            }
                            else
                            {
                                return false;
                            }
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        event.getAction();
                        return false;
                    }

                }

            });

            if (getViewMode() == ViewMode.Edit) {
                shadowImage.setVisibility(INVISIBLE);
            }

            // Removing newCover makes getChildStaticTransformation return false, so the cover
            // draws at full size again.
            if (newCover != null)
            {
                removeView(newCover);
                newCover = null;
            }

            animating = false;
            
        }

        
        public boolean isAnimating()
        {
            return animating;
        }

        private BookCoverView createCoverView(Book book)
        {
            // Any background resource is replaced with 0, so the temporary cover has no
            // background.
            BookCoverView coverView = new BookCoverView(getContext(), null)
            {
                @Override
                public void setBackgroundResource(int resId)
                {
                    super.setBackgroundResource(0);
                }

            };
            coverView.setBackgroundDrawable(null);
            coverView.setCover(book);
            return coverView;
        }
    }

    /**
     * Image view sized exactly to its drawable's intrinsic size. Setting an image clears the
     * background, and setting a background clears the image.
     */
    private class ShadowImageView extends ImageView
    {
        private Drawable drawable;

        public ShadowImageView(Context context, int resId)
        {
            super(context);
            drawable = getResources().getDrawable(resId);
            setImageDrawable(drawable);
        }

        @Override
        public void draw(Canvas canvas)
        {
            getShadowRect();

            canvas.save();
            super.draw(canvas);
            canvas.restore();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Ignores the parent's measure specs and always measures to the drawable's intrinsic
            // width and height.
            super.onMeasure(MeasureSpec.makeMeasureSpec(drawable.getIntrinsicWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(drawable.getIntrinsicHeight(), MeasureSpec.EXACTLY));
        }

        @Override
        public void setBackgroundDrawable(Drawable background)
        {
            super.setBackgroundDrawable(background);
            super.setImageDrawable(null);
        }

        @SuppressWarnings("deprecation")
		@Override
        public void setImageDrawable(Drawable drawable)
        {
            super.setImageDrawable(drawable);
            super.setBackgroundDrawable(null);
        }

        @Override
        public void setImageResource(int resId)
        {
            super.setImageResource(resId);
            super.setBackgroundDrawable(null);
        }
    }

    /**
     * Created in getCenterView. setBook, getBookCoverView, getDefaultFenceSize, getRectFor and
     * showDownloadAnimation all dereference it, so getCenterView must have run first.
     */
    private CoverStack centerView;

    private Book       book;

    public BookView(Context context)
    {
        super(context);
        setShowCenterViewFence(false);
    }

    @Override
    public View getCenterView()
    {
        if (centerView == null)
        {
            centerView = new CoverStack(getContext());
        }
        return centerView;
    }

    public View getBookCoverView()
    {
        return centerView.coverView.getCoverView();
    }

    @Override
    protected Point getDefaultFenceSize()
    {
        // While the drop animation runs, the superclass's default size is reduced by the shadow
        // insets on each axis; otherwise the fence is 0 by 0. For example, 200 wide with insets of
        // 10 and 10 gives 180.
        if (centerView.isAnimating())
        {
            Rect rect = getShadowRect();
            Point point = super.getDefaultFenceSize();
            point.x -= rect.left + rect.right;
            point.y -= rect.top + rect.bottom;
            return point;
        }
        else
        {
            return new Point(0, 0);
        }
    }

    @Override
    public Rect getRectFor(DropTarget dropTarget)
    {
        // The drop target's tag must be a Book, or the cast throws ClassCastException.
        return centerView.startCoverAnimation((Book) dropTarget.getTag());
    }

    public void setBook(Book book)
    {
        this.book = book;
        this.bindBook();
        invalidate();
    }

    public Book getBook()
    {
        return this.book;
    }

    /**
     * Shows the download icon and fades the whole item in over 500 ms. The callback is handed to
     * the animation helper.
     */
    public void showDownloadAnimation(BookStateType type, Runnable postAnimation)
    {
        centerView.shadowImage.setImageResource(R.drawable.general__shared__download);
        centerView.shadowImage.setVisibility(View.VISIBLE);

        AnimationUtils2.alphaAnimate(this, 0.0f, 1.0f, 500L, true, postAnimation);
    }

    /**
     * The book must be non-null, since its title is read first. Name and chapter count are set,
     * then the status text, then the cover.
     */
    private void bindBook()
    {
        setItemName(book.getTitle());
        setLatestChapterCount(getLatestChapterCount());

        BookViewState bookViewState = BookStateProvider.createBookState(getContext(), book);

        setItemSchedule(bookViewState.text);
        centerView.bindCover(book, bookViewState);

    }

    /**
     * Only serial-licensed books report a latest chapter count; any other book, or none, gives 0.
     */
    private int getLatestChapterCount()
    {
        if (book != null && book.getLicenseType() == LicenseType.SERIAL)
        {
            return book.getSerialDetail().latestChapterCount;
        }
        return 0;
    }

    @Override
    public boolean isDragging()
    {
        return true;
    }

    @Override
    public boolean isDraggable()
    {
        return true;
    }

    @Override
    public boolean isDropAllowed()
    {
        return true;
    }

    @Override
    public boolean isActivated()
    {
        return true;
    }

    @Override
    public boolean isCountBadgeShown()
    {
        return false;
    }

}
