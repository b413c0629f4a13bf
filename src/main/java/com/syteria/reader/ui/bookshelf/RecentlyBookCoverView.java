/*
 * Draws one book in the recently-reading strip: a shadowed frame holding the cover, a
 * serial-update badge painted over it, and a download icon in the bottom-right corner. setBook
 * stores the book, and refreshCover pushes its cover, download progress, badge count and icon
 * visibility into the children. It implements DragItem but always reports itself as not draggable,
 * not droppable, not activated and not dragging. draw paints nothing while its status is Draged.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.reader.common.cache.BitmapCache;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookStatus;
import com.syteria.reader.domain.bookshelf.LicenseType;
import com.syteria.reader.ui.general.BadgeDrawable;
import com.syteria.reader.ui.general.BookCoverView;
import com.syteria.reader.ui.general.drag.DragItem;
import com.syteria.reader.ui.general.drag.DropTarget;
import com.syteria.reader.ui.general.drag.ItemStatus;
import com.syteria.util.CommonUtils;

public class RecentlyBookCoverView extends FrameLayout implements DragItem {

    private Book book;
    private CoverView cover;
    private ItemStatus status = ItemStatus.Normal;
    private BadgeDrawable serialIcon;
    /**
     * Padding of the shadow background, read once in the constructor and used to place the badge.
     */
    private Rect padding;
    private ImageView downloadIcon;

    public RecentlyBookCoverView(Context context) {
        super(context, null);
        serialIcon = new BadgeDrawable(context);
        cover = new CoverView(context);
        // Without this the frame's draw would be skipped and the badge would never be painted.
        setWillNotDraw(false);
        Drawable bg = getResources().getDrawable(R.drawable.bookshelf__recently_shadow);
        // The shadow is drawn at 20 percent opacity: 255*20/100 is 51 in integer arithmetic.
        bg.setAlpha(255*20/100);
        setBackgroundDrawable(bg);
        padding = new Rect();
        getBackground().getPadding(padding);
        downloadIcon = new ImageView(context);
        Drawable downloadDrawable = getResources().getDrawable(R.drawable.general__shared__download);
        downloadIcon.setImageDrawable(downloadDrawable);
        // The cover fills the frame, and the download icon keeps its drawable's intrinsic size in
        // the bottom-right corner. The icon is added second, so it draws above the cover.
        addView(cover, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.BOTTOM));
        addView(downloadIcon, new LayoutParams(downloadDrawable.getIntrinsicWidth(), downloadDrawable.getIntrinsicHeight(), Gravity.BOTTOM | Gravity.RIGHT));
    }

    public void setBook(Book book) {
        this.book = book;
        refreshCover();
    }

    /**
     * Needs setBook to have been called first, because book is read without a null check.
     */
    public void refreshCover() {
        cover.setCover(book);

        // There is no progress overlay when the book is not downloading or its download failed.
        // Otherwise progress is a fraction from 0 to 1, so 45 percent becomes 0.45, with the
        // paused flag passed along.
        if (!book.isDownloading() || book.isDownloadFailed()) {
          cover.setDownloadProgress(-1, false);
          cover.setMaskColor(0);
        }
        else{
          cover.setDownloadProgress(1f * book.getDownloadPercent() / 100, book.isDownloadPaused());
        }

        // Only serial books update the badge count; other books keep whatever count was set
        // before.
        if (book.getLicenseType() == LicenseType.SERIAL) {
            serialIcon.setCount(book.getSerialInfo().updateCount);
        }
        // The icon shows for cloud-only books and failed downloads; INVISIBLE keeps its layout
        // slot.
        boolean showDownload = book.getBookStatus() == BookStatus.CLOUDONLY || book.isDownloadFailed();
        downloadIcon.setVisibility(showDownload?View.VISIBLE:View.INVISIBLE);
        invalidate();
    }

    public Book getBook() {
        return book;
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public boolean isDropAllowed() {
        return false;
    }

    @Override
    public boolean isActivated() {
        return false;
    }

    @Override
    public boolean isDragging() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        // An item being dragged draws nothing, not even its background, so its slot looks empty.
        if (status == ItemStatus.Draged) {
            return;
        }
        super.draw(canvas);
        canvas.save();
        canvas.translate(0, 0);
        // The badge bounds start half a badge width above the shadow's top padding and reach half
        // a badge width past its right padding, so the badge overlaps the cover's top-right
        // corner.
        serialIcon.setBounds(new Rect(0, padding.top - (serialIcon.getIntrinsicWidth() / 2), getWidth() - padding.right + (serialIcon.getIntrinsicWidth() / 2), getBottom()));
        serialIcon.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public void onDragFinish() {
    }

    @Override
    public Rect getHitRect() {
        // The hit rect and screen rect both come from the cover alone, without the shadow padding.
        return CommonUtils.getViewScreenRect(cover);
    }

    @Override
    public Rect getRectOnScreen() {
        return CommonUtils.getViewScreenRect(cover);
    }

    @Override
    public Rect getRectFor(DropTarget dropTarget) {
        return null;
    }

    @Override
    public ItemStatus getItemStatus() {
        return status;
    }

    @Override
    public void setItemStatus(ItemStatus newStatus) {
        // Redraws only when the status actually changes.
        if (newStatus != status) {
            status = newStatus;
            invalidate();
        }
    }

    @Override
    public Bitmap getDragViewBitmap() {
        // The drag image is a capture of the cover only, without the shadow or the badge.
        return BitmapCache.captureView(cover);
    }

    /**
     * A cover view that takes no background: any background passed in is replaced by null.
     */
    private class CoverView extends BookCoverView {

        public CoverView(Context context) {
            super(context, null);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setBackgroundDrawable(Drawable background) {
            super.setBackgroundDrawable(null);
        }

        public View getCoverContainer() {
            return this.getCoverView();
        }
    }

    public View getContentView() {
        return cover.getCoverContainer();
    }

}
