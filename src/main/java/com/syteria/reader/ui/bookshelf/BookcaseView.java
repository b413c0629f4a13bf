/*
 * Draws a row of overlapping book covers for recently read books, with each cover stepping right
 * by 68% of the previous one's width, plus one undrawn overflow cover that slides into view when
 * another cover is dragged out. setBooks and onMeasure feed updateBooks. It either rebuilds the
 * RecentlyBookCoverView children at once or slides the old covers out and the new ones in, holding
 * later changes in a PendingBooks object until that animation ends. A long press hands the cover
 * to ItemActionListener along with an ExitAnimator. Calling the ExitAnimator starts a short fade,
 * during which drawChild paints the remaining covers closing the gap.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.ui.general.drag.DragItem;
import com.syteria.reader.ui.general.drag.ItemStatus;
import com.syteria.util.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BookcaseView extends FrameLayout
{
    /**
     * Given to the long-press listener so it can run the gap-closing fade for the pressed cover;
     * the runnable is posted to this view once the fade ends.
     */
    public static interface ExitAnimator
    {
        void animateExit(Runnable runAfterAnimation);
    }

    /**
     * Receives taps and long presses on covers; presses on the overflow cover never reach it.
     */
    public static interface ItemActionListener
    {
        void onBookClick(Book book, View itemView);

        void onBookLongPress(Book book, View itemView, DragItem dragProxy, ExitAnimator animator, Runnable onDragStarted);
    }

    /**
     * Non-null only from startFadeAnimation until clearSelection; while set, drawChild uses the
     * gap-closing path for every child and keeps invalidating.
     */
    private AlphaAnimation fadeAnimation;
    /**
     * Fraction of a cover's width that the next cover is shifted by, so neighbours overlap by the
     * remaining 32%.
     */
    private final float scale = 0.68f;
    private ItemActionListener itemListener;
    /**
     * Full list from the last update; only the first visibleCount entries get child views.
     */
    private List<Book> books = new LinkedList<Book>();
    private final Rect shadowPadding = new Rect();
    private int coverWidth;
    private int coverHeight;
    /**
     * Cover height plus the shadow drawable's vertical padding; onMeasure forces exactly this
     * height.
     */
    private final int totalItemHeight;
    private final int shadowResId;
    /**
     * Upper bound on shown covers: 8 when the environment reports a host, else 6;
     * computeVisibleCount allows one more for the overflow cover.
     */
    private final int maxItems;

    /**
     * State kept by updateBooks while an animated swap runs: the newest list requested in the
     * meantime and whether the width changed; applyPending consumes and resets it.
     */
    private class PendingBooks
    {
        List<Book> books;
        boolean animating;
        boolean hasPendingBooks;
        boolean sizeChanged;

        PendingBooks()
        {
            reset();
        }

        void reset()
        {
            books = new ArrayList<Book>();
            animating = false;
            hasPendingBooks = false;
            sizeChanged = false;
        }
    }

    private PendingBooks pending = new PendingBooks();
    private int viewWidth;
    /**
     * Child index of the long-pressed cover, or -1 when none; child indices run opposite to book
     * order.
     */
    private int pressedIndex;
    /**
     * Number of child views built, counting the hidden overflow cover; when getChildCount() equals
     * it, child 0 is that overflow cover.
     */
    private int visibleCount;

    public BookcaseView(Context context)
    {
        super(context);

        coverWidth = (int) getResources().getDimension(R.dimen.general__shared__cover_recently_width);
        coverHeight = (int) getResources().getDimension(R.dimen.general__shared__cover_recently_height);

        shadowResId = R.drawable.bookshelf__recently_shadow;  //recently items show shadow
        // getPadding fills shadowPadding with the drawable's padding, which getItemSize and
        // totalItemHeight add around each cover.
        getContext().getResources().getDrawable(shadowResId).getPadding(shadowPadding);

        // Starts at the screen width, so the first onMeasure only flags a size change if the real
        // width differs.
        viewWidth = CommonUtils.getScreenWidth(context);
        totalItemHeight = coverHeight + shadowPadding.top + shadowPadding.bottom;

        setWillNotDraw(false);

        maxItems = ReaderEnvironment.getInstance().isHostEnabled() ? 8 : 6;

        // Uses the padding known at construction; recomputed when onMeasure reports a new width.
        visibleCount = computeVisibleCount();
    }

    public void setBooks(List<Book> books, boolean animated)
    {
        assert books != null;
        // Resets any pressed cover and stops the fade first, so a list arriving mid-drag is drawn
        // in the normal layout.
        clearSelection();

        if (!BookshelfUtils.isSameBookList(this.books, books))
        {
            updateBooks(books, animated);
        }
        else
        {
            // Same books: children are kept and only their covers are redrawn.
            for (int i = 0; i < getChildCount(); i++)
            {
                RecentlyBookCoverView itemView = (RecentlyBookCoverView) getChildAt(i);
                itemView.refreshCover();
            }
        }
    }

    public void setonItemClickListener(ItemActionListener listener)
    {
        this.itemListener = listener;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Height is forced to one cover row whatever the parent asks; only the width comes from
        // the spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(totalItemHeight, MeasureSpec.EXACTLY));

        int oldViewWidth = viewWidth;
        viewWidth = getMeasuredWidth();
        // A new width can change how many covers fit, so the current list is rebuilt without
        // animation, or queued if a swap is animating.
        if (oldViewWidth != viewWidth)
        {
            pending.sizeChanged = true;
            updateBooks(books, false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int childCount = getChildCount();
        int width = viewWidth;
        int delta = getItemsLayoutWith();
        // Centers the covers' total span inside the padding. Example: width 1080, span 600,
        // padding 20 on each side gives (1080 - 600 - 40) / 2 + 20 = 240.
        int left = (width - delta - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        // Lays out from the last child (the first book) down to child 0, so the first book sits
        // leftmost and, being drawn last, on top; every cover is bottom-aligned to b.
        for (int i = childCount - 1; i >= 0; i--)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            child.layout(left, b - childHeight, left + childWidth, b);

            float adjust = scale;

            // Steps by 68% of this cover's width; for example, a 200 px cover moves the next one
            // 136 px to the right.
            left += (int) Math.round(childWidth * adjust);
        }

    }

    @Override
    public void clearAnimation()
    {
        super.clearAnimation();

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            getChildAt(i).clearAnimation();
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View child = getChildAt(i);
            child.setEnabled(enabled);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        // Gap-closing path, used during the fade and afterwards; the pressed cover is skipped, and
        // the overflow cover at child 0 is drawn here so it slides into view.
        if (fadeAnimation != null)
        {
            int index = indexOfChild(child);

            long now = AnimationUtils.currentAnimationTimeMillis();
            Transformation t = new Transformation();
            fadeAnimation.getTransformation(now, t);
            float alpha = t.getAlpha();

            int childMargin = 0;
            // Without an overflow cover nothing fills the gap, so every drawn cover is shifted
            // right by up to half a scaled cover width, which recenters the row. Example: a 200 px
            // child 0 at alpha 1 gives round(200 * 0.68 * 0.5) = 68 px.
            if (getChildCount() < visibleCount)
                childMargin = Math.round(getChildAt(0).getWidth() * scale * alpha * 0.5f);

            // Covers with a lower index lie to the right of the pressed one. Each is drawn moving
            // toward the slot and size of its left neighbour (index + 1, which always exists
            // here), interpolated by alpha. Example: a neighbour 20 px wider at alpha 0.5 makes
            // the background 10 px wider.
            if (index < pressedIndex)
            {
                int childMarginLeft = Math.round((getChildAt(index + 1).getLeft() - child.getLeft()) * alpha);
                childMarginLeft += childMargin;

                int childMarginRight = getChildAt(index + 1).getWidth() - child.getWidth();
                childMarginRight = Math.round(childMarginRight * alpha);

                int childMarginBottom = getChildAt(index + 1).getHeight() - child.getHeight();
                childMarginBottom = Math.round(childMarginBottom * alpha);

                int bgWidth = child.getWidth() + childMarginRight;
                int bgHeight = child.getHeight() + childMarginBottom;
                Rect bound = new Rect(0, 0, bgWidth, bgHeight);

                // draw background first
                child.getBackground().setBounds(bound);
                canvas.save();
                canvas.translate(child.getLeft() + childMarginLeft, child.getBottom() - bound.height());
                child.getBackground().draw(canvas);
                canvas.restore();
                // draw content
                int originContentWidth = child.getWidth() - child.getPaddingLeft() - child.getPaddingRight();
                int originContentHeight = child.getHeight() - child.getPaddingTop() - child.getPaddingBottom();
                int newContentWidth = bound.width() - child.getPaddingLeft() - child.getPaddingRight();
                int newContentHeight = bound.height() - child.getPaddingTop() - child.getPaddingBottom();

                Transformation transform = new Transformation();
                transform.setTransformationType(Transformation.TYPE_MATRIX);
                Matrix matrix = transform.getMatrix();
                // Scales the content from its own padded size to the interpolated one, then moves
                // it to the same bottom-aligned origin as the background.
                matrix.preScale(newContentWidth * 1.0f / originContentWidth, newContentHeight * 1.0f / originContentHeight);
                matrix.postTranslate(child.getLeft() + child.getPaddingLeft() + childMarginLeft, child.getBottom()
                        - bound.height() + child.getPaddingTop());

                canvas.save();
                canvas.concat(transform.getMatrix());
                ((RecentlyBookCoverView) child).getContentView().draw(canvas);
                canvas.restore();
            }
            else if (index == pressedIndex)
            {
                // do nothing
            }
            else
            {
                // Covers to the left of the pressed one keep their layout position plus the
                // recentering offset.
                canvas.save();
                canvas.translate(childMargin, 0);
                super.drawChild(canvas, child, drawingTime);
                canvas.restore();
            }

            // Requests another frame so the alpha advances; this repeats until clearSelection
            // nulls fadeAnimation.
            invalidate();
            return true;
        }

        // Outside the fade, the overflow cover is built and laid out but never drawn.
        if (child == getChildAt(0) && getChildCount() == visibleCount)
            return true;

        return super.drawChild(canvas, child, drawingTime);
    }

    private void clearSelection()
    {
        // Guarded because the index may be -1 or past the end of a rebuilt child list.
        if (pressedIndex >= 0 && pressedIndex < getChildCount())
        {
            ((DragItem) getChildAt(pressedIndex)).setItemStatus(ItemStatus.Normal);
        }
        pressedIndex = -1;
        fadeAnimation = null;
    }

    /**
     * Counts the covers that fit the padded width, taking the first at full width and each later
     * one at 68%, then adds one for the overflow cover. Example with 200 px even and 180 px odd
     * covers and no shadow in 1000 px: 200, +136, +122, ... reaches 974 after seven covers; the
     * eighth would pass 1000, so the result is min(8, maxItems + 1).
     */
    private int computeVisibleCount()
    {
        int width = viewWidth - getPaddingLeft() - getPaddingRight();
        int delta = 0;
        int index = 0;
        boolean first = true;
        while (delta < width)
        {
            Point size = getItemSize(index);
            float scale = first ? 1.0f : BookcaseView.this.scale;

            if (delta + Math.round(size.x * scale) >= width)
            {
                break;
            }
            delta += Math.round(size.x * scale);
            first = false;
            index++;
        }
        return Math.min(index + 1, maxItems + 1);
    }

    private Point getItemSize(int position)
    {
        Point size = new Point();
        size.x = shadowPadding.left + shadowPadding.right;
        size.y = shadowPadding.top + shadowPadding.bottom;
        // Even positions get the full cover size and odd ones 90%, so sizes alternate along the
        // row; shadow padding is added in both cases. Example: coverWidth 200 gives 200 or 180
        // plus the shadow.
        if (position % 2 != 1)
        {
            size.x += coverWidth;
            size.y += coverHeight;
        }
        else
        {
            size.x += Math.round(coverWidth * 0.9f);
            size.y += Math.round(coverHeight * 0.9f);
        }
        return size;
    }

    /**
     * Returns the row's span as onLayout places it: the rightmost drawn cover at full width and
     * every other at 68%, leaving out the overflow cover when present.
     */
    private int getItemsLayoutWith()
    {
        int sum = 0;
        int count = getChildCount();
        int last = count == visibleCount ? 1 : 0;
        for (int i = count - 1; i >= last; i--)
        {
            if (getChildAt(i).getVisibility() == View.GONE)
                continue;

            float adjust = i == last ? 1f : scale;
            sum += Math.round(getChildAt(i).getMeasuredWidth() * adjust);
        }
        return sum;
    }

    private void rebuildChildren()
    {
        removeAllViews();

        // Each cover is inserted at index 0, so book 0 ends up as the last child and the last
        // built book as child 0, which is the overflow cover when the list is long enough.
        int count = Math.min(books.size(), visibleCount);
        for (int i = 0; i < count; i++)
        {
            RecentlyBookCoverView coverView = new RecentlyBookCoverView(getContext());
            Book book = books.get(i);
            coverView.setBook(book);
            Point size = getItemSize(i);
            addView(coverView, 0, new LayoutParams(size.x, size.y));

            bindClickListener(coverView);
            bindLongClickListener(coverView);
        }
    }

    private void bindClickListener(final RecentlyBookCoverView coverView)
    {
        coverView.setOnClickListener(new OnClickListener()
        {
            public void onClick(View arg0)
            {
                RecentlyBookCoverView bookCover = ((RecentlyBookCoverView) arg0);
                // Taps on the overflow cover are ignored.
                if ((getChildCount() == visibleCount) && (indexOfChild(arg0) == 0))
                    return;

                if (itemListener != null)
                    itemListener.onBookClick(bookCover.getBook(), bookCover);
            }
        });
    }

    private void bindLongClickListener(final RecentlyBookCoverView coverView)
    {
        coverView.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                // Returning true consumes the long press even when no listener handles it, so no
                // click follows.
                if (itemListener == null)
                    return true;

                final RecentlyBookCoverView bookCover = (RecentlyBookCoverView) v;
                final int position = BookcaseView.this.indexOfChild(bookCover);

                if ((getChildCount() == visibleCount) && (position == 0))
                    return true;

                ExitAnimator animator = new ExitAnimator()
                {
                    @Override
                    public void animateExit(final Runnable runAfterAnimation)
                    {
                        startFadeAnimation(position, new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                BookcaseView.this.post(runAfterAnimation);
                            }
                        });
                    }
                };

                // Run by the listener when the drag finishes; if the exit fade never started, it
                // marks this cover as pressed so that clearSelection returns its status to Normal.
                Runnable onFinished = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (fadeAnimation == null)
                        {
                            // no fade animation was started, so reset the selection here.
                            pressedIndex = position;
                            clearSelection();
                        }
                    }
                };

                // The content view is passed as the view to drag from, while the cover itself
                // serves as the DragItem.
                itemListener.onBookLongPress(bookCover.getBook(), bookCover.getContentView(), bookCover, animator, onFinished);
                return true;
            }
        });
    }

    private void startFadeAnimation(int position, Animation.AnimationListener listener)
    {
        pressedIndex = position;
        // The animation is never attached to a view and is only sampled by drawChild, so it is
        // initialized by hand. Its start time is set to now so the 200 ms fade begins on the next
        // frame, and its end callback comes from those getTransformation calls.
        fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.initialize(0, 0, 0, 0);
        fadeAnimation.setDuration(200);
        fadeAnimation.setAnimationListener(listener);
        fadeAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
        invalidate();
    }

    /**
     * Runs after the in-animation of a swap. reset clears animating before updateBooks; otherwise
     * that call would only queue the books again.
     */
    private void applyPending()
    {
        if (pending.hasPendingBooks)
        {
            books = pending.books;
        }
        if (pending.sizeChanged)
        {
            visibleCount = computeVisibleCount();
        }

        boolean pendingOps = pending.hasPendingBooks || pending.sizeChanged;
        pending.reset();
        if (pendingOps)
        {
            updateBooks(books, false);
        }
    }

    private void updateBooks(List<Book> books, boolean animated)
    {
        // if we are animating the transition of books, keep the books
        // as pending state.
        if (pending.animating)
        {
            // Only the newest list is kept; a list queued earlier is dropped.
            pending.books = books;
            pending.hasPendingBooks = true;
            return;
        }

        if (!animated)
        {
            this.books = books;
            // A width change flagged by onMeasure is applied before rebuilding, so the new
            // children match the new visibleCount.
            if (pending.sizeChanged)
            {
                visibleCount = computeVisibleCount();
                pending.sizeChanged = false;
            }
            rebuildChildren();
        }
        else
        {
            pending.animating = true;
            // The list is replaced at once, while the old children stay on screen through the
            // out-animation until rebuildChildren replaces them.
            this.books = books;
            animateChildren(false, new Runnable()
            {
                @Override
                public void run()
                {
                    // rebuild and animate in; when done, apply any pending changes.
                    Runnable finish = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            applyPending();
                        }
                    };
                    rebuildChildren();
                    animateChildren(true, finish);
                }
            });
        }
    }

    /**
     * Slides children by three of their own widths: out from 0 to -3, in from +3 to 0. Starts are
     * staggered by 150 ms from the last child (the first book) down to child 0, and each slide
     * lasts 300 ms.
     */
    private void animateChildren(final boolean in, final Runnable done)
    {
        Animation.AnimationListener listener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (done != null)
                {
                    BookcaseView.this.post(done);
                }
            }
        };

        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View view = getChildAt(i);

            // skip views that are not visible
            if (view.getVisibility() != View.VISIBLE)
                continue;

            // skip the hidden overflow item
            if (getChildCount() == visibleCount && i == 0)
                continue;

            Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, in ? 3f : 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, in ? 0.0f : -3f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            animation.setFillEnabled(true);
            // fillBefore keeps an incoming cover offscreen during its delay; fillAfter keeps
            // outgoing covers offscreen until they are removed.
            animation.setFillBefore(in);
            animation.setFillAfter(true);
            animation.setStartOffset((count - i - 1) * 150);
            animation.setDuration(300);
            // Only the first animated child gets the listener; it has the lowest index, hence the
            // largest delay, and finishes last. Example with 4 children: delays of 450, 300, 150
            // and 0 ms, so child 0 ends at 750 ms and triggers done.
            animation.setAnimationListener(listener);
            view.startAnimation(animation);
            listener = null;
        }

        // no children to animate, so call the "done" now.
        if (listener != null)
            listener.onAnimationEnd(null);
    }
}
