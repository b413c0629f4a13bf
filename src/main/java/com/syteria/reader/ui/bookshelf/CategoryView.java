/*
 * Renders one bookshelf category as a draggable drop target whose center is a CategoryCoverView.
 * setBookCategory fills in the name, the book count, the cover, an averaged download progress and
 * a total of serial chapter counts, all taken from the controller's group children. getCenterView
 * builds the center lazily. setBookCategory, getDefaultFenceSize, getRectFor and getDragViewBitmap
 * use coverView or centerView without null checks, so getCenterView must have run before any of
 * them.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.common.cache.BitmapCache;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookCategory;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.domain.bookshelf.LicenseType;
import com.syteria.reader.ui.general.drag.DropTarget;

public class CategoryView extends BookshelfItemView {
    private FrameLayout centerView;
    private CategoryCoverView coverView;
    private final BookshelfController manager;
    private BookCategory category;

    public CategoryView(Context context) {
        this(context, null);
    }

    /**
     * attrs is not passed to the superclass.
     */
    public CategoryView(Context context, AttributeSet attrs) {
        super(context);
        setShowCenterViewFence(true);
        manager = ManagedContextWrapper.findHostContext(context).getComponent(BookshelfController.class);
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    public boolean isActivated() {
        return false;
    }

    @Override
    public boolean isDropAllowed() {
        return true;
    }

    @Override
    public boolean isDragging() {
        return true;
    }

    @Override
    public boolean isCountBadgeShown() {
        return true;
    }

    @Override
    public View getCenterView() {
        if (centerView == null) {
            coverView = new CategoryCoverView(getContext());
            centerView = new FrameLayout(getContext());
            centerView.addView(coverView);
            Rect rect = getShadowRect();
            // Insets the cover by the shadow rect on all four sides.
            centerView.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        }
        return centerView;
    }

    @Override
    protected Point getDefaultFenceSize() {
        // Fence size is the center view's size minus the shadow padding. For example, 200x260 with
        // 10 px on each side gives 180x240.
        Rect rect = getShadowRect();
        return new Point(centerView.getWidth() - rect.left - rect.right, centerView.getHeight() - rect.top - rect.bottom);
    }

    public void setBookCategory(BookCategory category) {
        this.category = category;
        if (this.category != null) {
            // The ungrouped category shows a fixed string instead of its name.
            setItemName(category.isUngrouped() ? getContext().getString(R.string.bookshelf__general_shared__ungrouped) : category.getName());
            // Ungrouped counts its books array, other categories their size. When local books are
            // shown, non-local books are subtracted: 8 books with 3 non-local shows 5.
            int count = category.isUngrouped() ? category.getBooks().length : category.size();
            if (manager.isShowLocalBooks()) {
                count -= category.getNonLocalBookCount();
            }
            String desc = String.format(getContext().getString(R.string.bookshelf__general_shared__book_count), count);
            setItemSchedule(desc);
            coverView.setShowFenceRegion(false);
            setShowCenterViewFence(true);
            coverView.setBookCategory(category);
            coverView.setDownloadProgress(getDownlaodProgress());
            setLatestChapterCount(getLatestChapterCount());
        }
    }

    public BookCategory getBookCategory() {
        return category;
    }

    @Override
    public Rect getRectFor(DropTarget dropTarget) {
        // The drop target's tag must be a Book; the cover view computes the rect for it.
        return coverView.animateInCover((Book) dropTarget.getTag());
    }

    @Override
    public Bitmap getDragViewBitmap() {
        // Draws the item with the center hidden, then draws the center alone, translated to its
        // position and clipped to its bounds. The bitmap therefore holds the whole item with the
        // center painted last.
        Bitmap bitmap = BitmapCache.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        centerView.setVisibility(INVISIBLE);
        draw(canvas);
        centerView.setVisibility(VISIBLE);
        canvas.translate(centerView.getLeft(), centerView.getTop());
        canvas.clipRect(0, 0, centerView.getWidth(), centerView.getHeight());
        centerView.draw(canvas);
        return bitmap;
    }

    private int getLatestChapterCount() {
        int result = 0;
        if (category != null) {
            for (BookReadProgress item : manager.getGroupChildren(category)) {
                if (item instanceof Book) {
                    Book book = (Book) item;
                    if (book.getLicenseType() == LicenseType.SERIAL) {
                        // Only books with LicenseType.SERIAL add their latestChapterCount.
                        result += book.getSerialDetail().latestChapterCount;
                    }
                }
            }
        }
        return result;
    }

    private float getDownlaodProgress() {
        if (category != null && !category.isUngrouped()) {
            float result = 0f;
            int count = 0;
            for (BookReadProgress item : manager.getGroupChildren(category)) {
                // Every child of a grouped category is cast to Book here without a type check.
                Book book = (Book) item;
                // Averages only books that are downloading and not yet downloaded: progress values
                // 0.2 and 0.6 give 0.4. The result is -1 when no book qualifies, and also for
                // ungrouped or null categories.
                if (book.isDownloading() && !book.isDownloaded()) {
                    result += book.getDownloadProgress();
                    count++;
                }
            }
            if (count != 0) {
                result = result / (float) count;
            } else {
                result = -1;
            }
            return result;
        }
        return -1;
    }
}
