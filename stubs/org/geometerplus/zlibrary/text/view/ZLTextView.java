// Stand-in for the org.geometerplus reader engine (not available): the text view. It lays the
// book's paragraphs out in lines of the widget's width, cuts them into pages of its height, keeps
// the current page, draws it with the regions its subclass marks (notes, selection) and its media
// elements as boxes, and answers positions and media for points. Page starts go to the project's PositionStore, which keeps them per book.
package org.geometerplus.zlibrary.text.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galvovik.position.PositionStore;
import org.geometerplus.zlibrary.text.model.TextModel;

public abstract class ZLTextView {
	public static final class PagePosition {
		public final int current;
		public final int total;

		PagePosition(int current, int total) {
			this.current = current;
			this.total = total;
		}
	}

	/** A marked stretch of text [start, end), drawn as a background or as an underline. */
	protected static final class Region {
		final TextPosition start;
		final TextPosition end;
		final int color;
		final boolean underline;

		public Region(TextPosition start, TextPosition end, int color, boolean underline) {
			this.start = start;
			this.end = end;
			this.color = color;
			this.underline = underline;
		}
	}

	private static final class Line {
		final int paragraph;
		final int start;
		final int end;

		Line(int paragraph, int start, int end) {
			this.paragraph = paragraph;
			this.start = start;
			this.end = end;
		}
	}

	private final Context context;
	protected TextModel model;
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final float margin;
	private int width = 480;
	private int height = 800;
	private final List<Line> lines = new ArrayList<Line>();
	/** The first line of each page; a chapter starts a page. */
	private final List<Integer> pages = new ArrayList<Integer>();
	private int linesPerPage = 1;
	private int page;
	private TextPosition anchor = new TextPosition(0, 0, 0);

	protected ZLTextView(Context context) {
		this.context = context;
		final float density = context.getResources().getDisplayMetrics().density;
		paint.setTextSize(18 * density);
		margin = 16 * density;
	}

	public Context getContext() {
		return context;
	}

	public TextModel getModel() {
		return model;
	}

	public void setModel(TextModel model, TextPosition position) {
		this.model = model;
		anchor = position;
		reset();
	}

	public void setSize(int width, int height) {
		if (width > 0 && height > 0 && (width != this.width || height != this.height)) {
			this.width = width;
			this.height = height;
			reset();
		}
	}

	private float lineHeight() {
		return paint.getTextSize() * 1.6f;
	}

	/** Lays the whole text out again, keeps the page of the current position and stores the page starts. */
	public void reset() {
		lines.clear();
		pages.clear();
		if (model == null) {
			return;
		}
		final float textWidth = Math.max(width - 2 * margin, paint.getTextSize());
		linesPerPage = Math.max(1, (int) ((height - 2 * margin) / lineHeight()));
		for (int p = 0; p < model.getParagraphsNumber(); p++) {
			final String text = model.getParagraph(p);
			int start = 0;
			do {
				final int count = Math.max(1, paint.breakText(text, start, text.length(), true, textWidth, null));
				final int end = Math.min(text.length(), start + count);
				if (start == 0 && startsChapter(p) || pages.isEmpty()
						|| lines.size() - pages.get(pages.size() - 1) >= linesPerPage) {
					pages.add(lines.size());
				}
				lines.add(new Line(p, start, end));
				start = end;
			} while (start < text.length());
		}
		final ArrayList<org.galvovik.position.PagePosition> positions = new ArrayList<org.galvovik.position.PagePosition>();
		for (int first : pages) {
			final Line line = lines.get(first);
			final org.galvovik.position.PagePosition position =
					new org.galvovik.position.PagePosition(line.paragraph, line.start, 0);
			position.pageNo = positions.size() + 1;
			position.title = titleAt(line.paragraph);
			positions.add(position);
		}
		PositionStore.savePositions(context, positions);
		PositionStore.clearCache();
		gotoPosition(anchor);
	}

	/** Whether a paragraph is the first of a chapter. */
	protected boolean startsChapter(int paragraph) {
		return false;
	}

	/** The title of the chapter a paragraph is in. */
	protected String titleAt(int paragraph) {
		return "";
	}

	private int lineOf(TextPosition position) {
		int index = 0;
		for (int i = 0; i < lines.size(); i++) {
			final Line line = lines.get(i);
			if (line.paragraph > position.getParagraphIndex()
					|| (line.paragraph == position.getParagraphIndex() && line.start > position.getElementIndex())) {
				break;
			}
			index = i;
		}
		return index;
	}

	private TextPosition startOf(int lineIndex) {
		if (lines.isEmpty()) {
			return anchor;
		}
		final Line line = lines.get(Math.min(lineIndex, lines.size() - 1));
		return new TextPosition(line.paragraph, line.start, 0);
	}

	private int firstLine() {
		return pages.isEmpty() ? 0 : pages.get(page);
	}

	/** One past the last line of the current page. */
	private int endLine() {
		return page + 1 < pages.size() ? pages.get(page + 1) : lines.size();
	}

	public void gotoPosition(int paragraph, int element, int charIndex) {
		gotoPosition(new TextPosition(paragraph, element, charIndex));
	}

	public void gotoPosition(TextPosition position) {
		anchor = position;
		final int line = lineOf(position);
		page = 0;
		while (page + 1 < pages.size() && pages.get(page + 1) <= line) {
			page++;
		}
	}

	public void gotoHome() {
		gotoPosition(0, 0, 0);
	}

	/** Goes to page number (1-based) of the pages PositionStore keeps for this book. */
	public void gotoPage(int page) {
		final int total = Math.min(pagePosition().total, pages.size());
		gotoPosition(startOf(pages.isEmpty() ? 0 : pages.get(Math.max(1, Math.min(page, total)) - 1)));
	}

	public boolean turnPage(boolean forward) {
		final int next = page + (forward ? 1 : -1);
		if (next < 0 || next >= pages.size()) {
			return false;
		}
		gotoPosition(startOf(pages.get(next)));
		return true;
	}

	public TextCursor getStartCursor() {
		return new TextCursor(model, startOf(firstLine()));
	}

	public TextCursor getEndCursor() {
		if (lines.isEmpty()) {
			return getStartCursor();
		}
		final Line last = lines.get(endLine() - 1);
		return new TextCursor(model, new TextPosition(last.paragraph, last.end, 0));
	}

	public PagePosition pagePosition() {
		return new PagePosition(page + 1, Math.max(1, PositionStore.loadAndCount(this)));
	}

	/** The current page as PositionStore keeps it: start, page number and chapter title. */
	public org.galvovik.position.PagePosition currentPagePosition() {
		final TextPosition start = startOf(firstLine());
		final org.galvovik.position.PagePosition page = new org.galvovik.position.PagePosition(
				start.getParagraphIndex(), start.getElementIndex(), start.getCharIndex());
		page.pageNo = pagePosition().current;
		page.title = titleAt(start.getParagraphIndex());
		return page;
	}

	public abstract void clearSelection();

	/** The marked stretches to draw, in drawing order. */
	protected List<Region> regions() {
		return Collections.emptyList();
	}

	protected abstract int backgroundColor();

	protected abstract int textColor();

	private float xOf(Line line, int offset) {
		final String text = model.getParagraph(line.paragraph);
		final int end = Math.max(line.start, Math.min(offset, line.end));
		return margin + paint.measureText(text, line.start, end);
	}

	public void paint(Canvas canvas) {
		canvas.drawColor(backgroundColor());
		if (model == null) {
			return;
		}
		final float lineHeight = lineHeight();
		final Paint marker = new Paint();
		paint.setColor(textColor());
		for (int i = firstLine(); i < endLine(); i++) {
			final Line line = lines.get(i);
			final float top = margin + (i - firstLine()) * lineHeight;
			for (Region region : regions()) {
				final int from = offsetIn(line, region.start);
				final int to = offsetIn(line, region.end);
				if (from >= to) {
					continue;
				}
				marker.setColor(region.color);
				if (region.underline) {
					marker.setStrokeWidth(Math.max(2, lineHeight / 16));
					canvas.drawLine(xOf(line, from), top + lineHeight * 0.85f, xOf(line, to), top + lineHeight * 0.85f, marker);
				} else {
					canvas.drawRect(xOf(line, from), top, xOf(line, to), top + lineHeight * 0.9f, marker);
				}
			}
			if (model.getMedia(line.paragraph) != null) {
				marker.setColor(textColor());
				marker.setStyle(Paint.Style.STROKE);
				canvas.drawRect(margin / 2, top, width - margin / 2, top + lineHeight * 0.95f, marker);
				marker.setStyle(Paint.Style.FILL);
			}
			canvas.drawText(model.getParagraph(line.paragraph), line.start, line.end, margin,
					top + lineHeight * 0.7f, paint);
		}
	}

	/** Where a position falls in a line, clipped to the line. */
	private int offsetIn(Line line, TextPosition position) {
		if (position.getParagraphIndex() < line.paragraph) {
			return line.start;
		}
		if (position.getParagraphIndex() > line.paragraph) {
			return line.end;
		}
		return Math.max(line.start, Math.min(position.getElementIndex(), line.end));
	}

	/** The position of the character under a point of the page, or null off the text. */
	public TextPosition positionAt(float x, float y) {
		final int i = firstLine() + (int) ((y - margin) / lineHeight());
		if (y < margin || i >= endLine()) {
			return null;
		}
		final Line line = lines.get(i);
		final String text = model.getParagraph(line.paragraph);
		final int count = x <= margin ? 0 : paint.breakText(text, line.start, line.end, true, x - margin, null);
		return new TextPosition(line.paragraph, Math.min(line.start + count, Math.max(line.start, line.end - 1)), 0);
	}

	/** The media element shown under a point of the page, or null. */
	public MediaRegion mediaAt(float x, float y) {
		final TextPosition at = positionAt(x, y);
		final MediaElement element = at == null ? null : model.getMedia(at.getParagraphIndex());
		return element == null ? null : new MediaRegion(element);
	}

	/** The top (or, with bottom set, the bottom) of the line a position is in on this page. */
	protected int yOf(TextPosition position, boolean bottom) {
		final int i = lineOf(position) - firstLine();
		if (i < 0) {
			return 0;
		}
		if (i >= endLine() - firstLine()) {
			return height;
		}
		return (int) (margin + (i + (bottom ? 1 : 0)) * lineHeight());
	}
}
