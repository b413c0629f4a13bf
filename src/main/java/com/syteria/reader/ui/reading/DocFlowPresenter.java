/*
 * Adapts a Document to the reading view's flow pages view. Page locators are cursors over book
 * ranges that step through the document's next and previous ranges. Each built page pairs a cursor
 * with a page view, reused when the pager hands one back. setDocument installs this presenter as
 * the adapter and jumps to a target; null detaches it. The class also keeps the state painted over
 * the pages: the selection and its handle flag, highlight segments grouped by drawable,
 * annotations, and a cache of icon drawables. Its setters invalidate the attached page views.
 * Geometry queries move points between reading-view and page-local coordinates using each page
 * view's left and top.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.ui.general.FlowPagesView;
import com.syteria.reader.ui.general.PagesView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Shows a document in the reading view's pages view, one page range per page, and keeps what is
 * painted over the pages: the selection, highlights and annotations.
 */
public class DocFlowPresenter extends FlowPagesView.FlowPageAdapter {
	private final ReadingView readingView;
	/**
	 * Null while no document is shown. Cursors, pages and the first and last checks all read this
	 * field when they are called.
	 */
	private Document document = null;
	private Segment selection = null;
	private Drawable selectionDrawable = null;
	private boolean indicatorsShown = true;
	/**
	 * Never null: setAnnotations turns null into an empty array.
	 */
	private Annotation[] annotations = new Annotation[0];
	/**
	 * Segments drawn in the same style share one list. Keys are the cached icon drawables, so a
	 * style always maps to the same key.
	 */
	private final Map<Drawable, List<Segment>> highlights = new LinkedHashMap<Drawable, List<Segment>>();
	private final Map<ReadingIcon, Drawable> icons = new EnumMap<ReadingIcon, Drawable>(ReadingIcon.class);

	public DocFlowPresenter(ReadingView readingView) {
		this.readingView = readingView;
	}

	/** A position in the document: the range of one page. */
	private class PageCursor implements PagesView.PageLocator {
		final BookRange range;

		PageCursor(BookRange range) {
			this.range = range;
		}

		@Override
		public PagesView.PageLocator offset(int offset) {
			// Steps |offset| ranges one at a time and gives null as soon as a step would go past
			// the start or the end. Example: offset 2 from the next-to-last page reaches the last
			// page, then stops at isAtEnd and returns null. Offset 0 returns a new cursor on the
			// same range.
			BookRange target = range;
			for (int i = 0; target != null && i < Math.abs(offset); i++) {
				if (offset > 0 ? document.isAtEnd(target) : document.isAtStart(target)) {
					return null;
				}
				target = offset > 0 ? document.nextRange(target) : document.previousRange(target);
			}
			return target == null ? null : new PageCursor(target);
		}
	}

	/** A page of the flow; its cursor is null for the empty page past either end of the book. */
	private class DocPage extends FlowPagesView.FlowPage implements Page2 {
		private final PageCursor cursor;
		private final DocPageView view;
		private PageDrawable drawable = null;

		DocPage(FlowPagesView pagesView, PageCursor cursor, DocPageView view) {
			// FlowPage is an inner class of FlowPagesView, so its constructor needs an enclosing
			// pages view instance.
			pagesView.super();
			this.cursor = cursor;
			this.view = view;
		}

		@Override
		public PagesView.PageLocator getLocator() {
			return cursor;
		}

		@Override
		public View getView() {
			return view;
		}

		@Override
		public BookRange getRange() {
			return cursor == null ? null : cursor.range;
		}

		@Override
		public PageDrawable getDrawable() {
			// Built on the first request and kept. It stays null when there is no document or the
			// page has no cursor.
			if (drawable == null && document != null && cursor != null) {
				drawable = document.createTask(cursor.range, null);
			}
			return drawable;
		}

		@Override
		public boolean isPageReady() {
			return view.isPageReady();
		}

		@Override
		public boolean isVisible() {
			return view.getParent() != null && view.isShown();
		}

		@Override
		public boolean isEmpty() {
			return cursor == null || cursor.range.isEmpty();
		}
	}

	/* the document */

	public Document getDocument() {
		return document;
	}

	/** Shows the document at a target (a range or a tile of it); null closes the view. */
	public void setDocument(Document document, Tile target) {
		// Assigned first because setAdapter makes the pages rebuild, and the rebuilt pages read
		// this field.
		this.document = document;
		PagesView pagesView = readingView.getShowingPagesView();
		if (document == null) {
			// The shown pages let go of their layout (the closed document's threads wait for it).
			for (DocPageView view : pageViews()) {
				view.setPage(null);
			}
			// Drops this presenter from the pages view so no more pages are built for the closed
			// document.
			pagesView.setAdapter(null);
			return;
		}
		pagesView.setAdapter(this);
		setTarget(target);
	}

	/** Shows the page that holds the target. */
	public void setTarget(Tile target) {
		if (document == null) {
			return;
		}
		// A BookRange is used as it is, and a TilePage is located in the document. Any other
		// target, including null, falls back to range 0 below.
		BookRange range = target instanceof BookRange ? (BookRange) target : target instanceof TilePage ? document.locateTarget((TilePage) target) : null;
		if (range == null) {
			range = document.rangeTo(0);
		}
		// showPage resets the pager's anchor, so the pages around this range are built again.
		readingView.getShowingPagesView().showPage(new PageCursor(range));
	}

	@Override
	protected PagesView.PageSlot createPage(PagesView.PageLayout holder, PagesView.PageLocator locator, View convertView, ViewGroup parent) {
		// A page view the pager hands back is reused: setPage lets go of its old page (and the
		// rendered tiles the document's cache holds for it).
		DocPageView view = convertView instanceof DocPageView ? (DocPageView) convertView : readingView.createPageView(holder);
		// Every locator reaching here must be a PageCursor or null, the only kinds this presenter
		// hands out.
		DocPage page = new DocPage(readingView.getShowingPagesView(), (PageCursor) locator, view);
		// A null locator leaves the reused view without a page.
		view.setPage(locator == null ? null : page);
		view.setStatusColor(readingView.getStatusColor());
		return page;
	}

	@Override
	protected boolean isFirstPage(PagesView.PageSlot slot) {
		// Without a document, and for the empty page, this counts as both first and last, so the
		// flow cannot move past it. The slot must be a Page2.
		return document == null || ((Page2) slot).getRange() == null || document.isAtStart(((Page2) slot).getRange());
	}

	@Override
	protected boolean isLastPage(PagesView.PageSlot slot) {
		return document == null || ((Page2) slot).getRange() == null || document.isAtEnd(((Page2) slot).getRange());
	}

	/* pages shown */

	private List<DocPageView> pageViews() {
		List<DocPageView> views = new ArrayList<DocPageView>();
		for (View view : readingView.getShowingPagesView().getPageViews()) {
			if (view instanceof DocPageView) {
				views.add((DocPageView) view);
			}
		}
		return views;
	}

	private DocPageView pageViewAt(int x, int y) {
		View view = readingView.getShowingPagesView().getPageViewAt(x, y);
		// A point over a page that is not ready counts as over no page.
		return view instanceof DocPageView && ((DocPageView) view).isPageReady() ? (DocPageView) view : null;
	}

	private void repaint() {
		for (DocPageView view : pageViews()) {
			view.invalidate();
		}
	}

	/* selection */

	public Segment getSelection() {
		return selection;
	}

	public void setSelection(Segment selection) {
		this.selection = selection;
		repaint();
	}

	/** Makes a segment the selection, with its handles shown. */
	public void applySelection(Segment selection) {
		// Unlike setSelection, which keeps the current handle flag, this always shows the handles.
		indicatorsShown = true;
		setSelection(selection);
	}

	public boolean hasSelection() {
		return selection != null;
	}

	/** The selection is being edited while it shows its handles. */
	public boolean isEditing() {
		return hasSelection() && indicatorsShown;
	}

	public Drawable getSelectionDrawable() {
		if (selectionDrawable == null) {
			// The default is a translucent blue, created on first use.
			selectionDrawable = new ColorDrawable(Color.argb(0x50, 0x33, 0x99, 0xFF));
		}
		return selectionDrawable;
	}

	public void setSelectionDrawable(Drawable selectionDrawable) {
		this.selectionDrawable = selectionDrawable;
		repaint();
	}

	public void setShowSelectionIndicators(boolean visible) {
		indicatorsShown = visible;
		repaint();
	}

	public boolean isSelectionIndicatorShown() {
		return indicatorsShown;
	}

	/** The word under a point of the reading view, or null. */
	public Segment getSelectionAt(int x, int y) {
		DocPageView view = pageViewAt(x, y);
		if (view == null) {
			return null;
		}
		// The word under the point.
		return view.getPageDrawable().getSpanAt(new Point(x - view.getLeft(), y - view.getTop()));
	}

	/** The text between two points of the reading view, or null. */
	public Segment getSelectionInRect(int left, int top, int right, int bottom) {
		// Only the page under the top-left point is used. The bottom-right point is made relative
		// to that same page even if it lies on another one.
		DocPageView view = pageViewAt(left, top);
		if (view == null) {
			return null;
		}
		return view.getPageDrawable().getPositionBetween(new Point(left - view.getLeft(), top - view.getTop()),
				new Point(right - view.getLeft(), bottom - view.getTop()));
	}

	/** The index of the page view that shows the start of a segment, or -1. */
	public int getSelectionIndex(Segment segment) {
		List<DocPageView> views = pageViews();
		for (int i = 0; segment != null && i < views.size(); i++) {
			// The index counts pageViews(), which follows the pages view's attach order, not
			// screen position.
			if (views.get(i).isPageReady() && views.get(i).getPageDrawable().getRectsOf(segment).length > 0) {
				return i;
			}
		}
		return -1;
	}

	/** The rectangles a segment covers, in reading view coordinates. */
	public Rect[] getSelectionRects(Segment segment) {
		List<Rect> rects = new LinkedList<Rect>();
		for (DocPageView view : pageViews()) {
			// A null segment yields an empty array.
			if (segment == null || !view.isPageReady()) {
				continue;
			}
			for (Rect rect : view.getPageDrawable().getRectsOf(segment)) {
				// Copied, so offsetting it does not move the rectangle the page drawable returned.
				Rect r = new Rect(rect);
				r.offset(view.getLeft(), view.getTop());
				rects.add(r);
			}
		}
		return rects.toArray(new Rect[rects.size()]);
	}

	public boolean isPointInside(int x, int y) {
		for (Rect rect : getSelectionRects(selection)) {
			if (rect.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a point is on one of the selection handles. */
	public boolean isNearPoint(int x, int y) {
		Rect start = getSelectionStartIndicatorBounds();
		Rect end = getSelectionEndIndicatorBounds();
		return (start != null && start.contains(x, y)) || (end != null && end.contains(x, y));
	}

	private Rect indicatorBounds(boolean start) {
		// The start handle sits on the top-left corner of the first rectangle and the end handle
		// on the bottom-right of the last. The hit box is twice the icon's size, centred on that
		// corner. Example: a 20x30 icon at (100,200) gives (80,170,120,230). Sizes below 1, as a
		// ColorDrawable reports, become 1.
		Rect[] rects = getSelectionRects(selection);
		if (rects.length == 0) {
			return null;
		}
		Drawable icon = getDrawableFor(start ? ReadingIcon.SELECTION_INDICATOR_START : ReadingIcon.SELECTION_INDICATOR_END);
		Rect line = start ? rects[0] : rects[rects.length - 1];
		int x = start ? line.left : line.right;
		int y = start ? line.top : line.bottom;
		int w = Math.max(icon.getIntrinsicWidth(), 1);
		int h = Math.max(icon.getIntrinsicHeight(), 1);
		return new Rect(x - w, y - h, x + w, y + h);
	}

	public Rect getSelectionStartIndicatorBounds() {
		return indicatorBounds(true);
	}

	public Rect getSelectionEndIndicatorBounds() {
		return indicatorBounds(false);
	}

	/* highlights and annotations */

	public Drawable getDrawableFor(ReadingIcon icon) {
		// Each icon's drawable is created once and cached. Highlights are keyed by drawable
		// identity, so addHighlight and removeHighlight depend on getting the same object back
		// each time.
		Drawable drawable = icons.get(icon);
		if (drawable == null) {
			Context context = readingView.getContext();
			switch (icon) {
				case SELECTION_INDICATOR_START:
					drawable = context.getResources().getDrawable(R.drawable.reading__shared__selection_start);
					break;
				case SELECTION_INDICATOR_END:
					drawable = context.getResources().getDrawable(R.drawable.reading__shared__selection_end);
					break;
				case SELECTION_HIGHLIGHT_RECT:
					drawable = new ColorDrawable(Color.argb(0x60, 0xFF, 0xC8, 0x00));
					break;
				case MEDIA_PLAY:
					drawable = context.getResources().getDrawable(R.drawable.reading__shared__media_play);
					break;
				case CODE_BLOCK:
					drawable = context.getResources().getDrawable(R.drawable.reading__shared__code_block);
					break;
				case BOOK_NOTE:
					drawable = context.getResources().getDrawable(R.drawable.reading__shared__note);
					break;
				case BOOK_MARK:
				// BOOK_MARK and any icon not listed get the bookmark drawable.
				default:
					drawable = context.getResources().getDrawable(R.drawable.reading__shared__bookmark);
					break;
			}
			icons.put(icon, drawable);
		}
		return drawable;
	}

	public void addHighlight(Segment segment, ReadingIcon style) {
		Drawable drawable = getDrawableFor(style);
		List<Segment> segments = highlights.get(drawable);
		if (segments == null) {
			segments = new LinkedList<Segment>();
			highlights.put(drawable, segments);
		}
		// A segment equal to one already in this style is not added twice.
		if (!segments.contains(segment)) {
			segments.add(segment);
		}
		repaint();
	}

	public void removeHighlight(Segment segment, ReadingIcon style) {
		// Removing from a style that has no list changes nothing but still repaints. An emptied
		// list stays in the map.
		List<Segment> segments = highlights.get(getDrawableFor(style));
		if (segments != null) {
			segments.remove(segment);
		}
		repaint();
	}

	public Map<Drawable, List<Segment>> getHighlights() {
		// The live map is returned, so changes made through it are not repainted until the next
		// setter call.
		return highlights;
	}

	/** The coloured text in focus; none is kept apart here. */
	public Segment getActiveColorText() {
		return null;
	}

	public Annotation[] getAnnotations() {
		return annotations;
	}

	public void setAnnotations(Annotation[] annotations) {
		this.annotations = annotations == null ? new Annotation[0] : annotations;
		repaint();
	}

	/** A gallery of the current page. */
	public GalleryData getGalleryData(int index) {
		PagesView.PageSlot page = readingView.getShowingPagesView().getCurrentPage();
		// Null when the current page is not a document page or has no drawable, such as the empty
		// page or a page with no document.
		if (!(page instanceof Page2) || ((Page2) page).getDrawable() == null) {
			return null;
		}
		return ((Page2) page).getDrawable().getTextRun(index);
	}
}
