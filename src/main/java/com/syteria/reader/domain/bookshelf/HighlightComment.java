package com.syteria.reader.domain.bookshelf;

import com.syteria.reader.domain.book.Box;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.book.Tile;

/**
 * A highlighted passage with an optional note.
 */
public class HighlightComment extends Annotation {

	private String noteText = "";
	private int color;
	private String bookUuid = "";

	protected HighlightComment() {
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.COMMENT;
	}

	public String getNoteText() {
		return noteText;
	}

	public void setNoteText(String noteText) {
		this.noteText = noteText == null ? "" : noteText;
	}

	public int getColor() {
		return color;
	}

	public void setHighlightColor(int color) {
		this.color = color;
	}

	public void setBookUuid(String bookUuid) {
		this.bookUuid = bookUuid;
	}

	/** The highlighted text. */
	public void setSample(String text) {
		setContent(text);
	}

	/** Spans the comment over a stretch of text (a Box such as a selection). */
	public void setRange(Tile range) {
		Box box = (Box) range;
		setStart(box.getMin());
		setEnd(box.getMax());
	}

	/** A new comment with this one's colour and note over another stretch of text. */
	public HighlightComment toAnnotation(Segment range) {
		HighlightComment comment = (HighlightComment) Annotation.createComment(null);
		comment.setRange(range);
		comment.setHighlightColor(color);
		comment.setNoteText(noteText);
		comment.setBookUuid(bookUuid);
		return comment;
	}
}
