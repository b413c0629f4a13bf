/*
 * Builds a table-of-contents tree node, either recursively from a library TOC point or as a leaf
 * from a TocEntry. Each node keeps a chapter-start position and an optional portion id; navigation
 * resolves these to a range through the book, cached until that range reports it is not drawn.
 */
package com.syteria.reader.domain.epub;

import android.text.TextUtils;

import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.epublib.QzeTocPointWrapper;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.TilePage;

public class EpubTocNode extends com.syteria.reader.domain.book.TocNode {
	
	protected EpubTocNode(PagedBook book, int spineIndex, int depth, QzeTocPointWrapper point) {
		assert(point != null);
		this.book = book;
		this.spineIndex = spineIndex;
		this.depth = depth;
		this.children = new EpubTocNode[(int) point.GetChildCount()];
		
		// Children get pre-order numbers, each following the previous child's whole subtree: with
		// a parent at 0 whose first child has one child, the first child is 1, its child 2, and
		// the second child 3.
		int currentDepth = depth + 1;
		for (int i = 0; i < children.length; i++) {
			QzeTocPointWrapper childPoint = new QzeTocPointWrapper(point.GetChildByIndex(i));
			children[i] = new EpubTocNode(book, this.spineIndex, currentDepth, childPoint);
			currentDepth += children[i].countDescendants() + 1;
		}
		
		// Only the chapter comes from the destination; paragraph and atom are zero, so positions
		// point at chapter starts.
		QzFlowPosition flowPos = new QzFlowPosition();
		flowPos.mChapterIndex = book.getChapterIndex(point.GetDest());
		flowPos.mParaIndex = 0L;
		flowPos.mAtomIndex = 0L;
		
		this.title = point.GetTitle();
		this.position = EpubUtils.createPosition(flowPos.mChapterIndex, flowPos.mParaIndex, flowPos.mAtomIndex);
		this.portionId = point.getDestPortionId();
		this.level = point.GetDepth() - 1;
		this.contentValid = point.IsContentValid();
	}

	protected EpubTocNode(PagedBook book, int spineIndex, int depth, TocEntry entry) {
		assert(entry != null);
		this.book = book;
		this.spineIndex = spineIndex;
		this.depth = depth;
		this.children = new EpubTocNode[0];
		
		this.title = entry.mTitle;
		this.position = EpubUtils.createPosition(entry.mChapterIndex, 0L, 0L);
		this.portionId = "";
		this.level = 0;
		this.contentValid = true;
	}
	
	public long getChapterIndex() {
		return position.getChapter();
	}
	
	protected String getPortionId() {
		return portionId;
	}

	/**
	 * Returns the pre-order number from construction, not the library depth kept in level.
	 */
	@Override
	public int getLevel() {
		return depth;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * With a portion id, queues the range as an anchor, waits for it to resolve, then returns its
	 * start.
	 */
	@Override
	public TilePage getPosition() {
		if (TextUtils.isEmpty(portionId)) {
			return position;
		} else {
			BookRange range = getLocation();
			book.enqueueAnchor(range);
			range.isFailed();
			return range.getStartPage();			
		}
	}
	
	@Override
	public BookRange getLocation() {
		// Rebuilds the range on first use and whenever the cached one reports it is not drawn.
		if (cachedRange == null || !cachedRange.isDrawn()) {
			if (TextUtils.isEmpty(portionId)) {
				cachedRange = book.locateTarget(position);
			} else {
				cachedRange = book.createSearchRange(position.getChapter(), portionId);
			}
		}
		return cachedRange;
	}
	
	/**
	 * Returns the library depth minus one, so a depth of 2 gives 1; TocEntry nodes give 0.
	 */
	@Override
	public int getStartPage() {
		return level;
	}
	
	@Override
	public int getChildCount() {
		return children.length;
	}

	@Override
	public com.syteria.reader.domain.book.TocNode[] getChildren() {
		return children;
	}
	
	@Override
	public boolean isEnabled() {
		return contentValid;
	}
	
	/**
	 * Counts every node below this one at all levels; a leaf gives 0.
	 */
	public int countDescendants() {
		int count = 0;
		for (int i = 0; i < children.length; i++) {
			count += 1 + children[i].countDescendants();
		}
		return count;
	}
	
	private final PagedBook book;
	private final int spineIndex;
	private final int depth;
	private final EpubTocNode[] children;
	
	private final String title;
	private final BookPosition position;
	private final String portionId;
	private final int level;
	private final boolean contentValid;
	
	private BookRange cachedRange = null;

}
