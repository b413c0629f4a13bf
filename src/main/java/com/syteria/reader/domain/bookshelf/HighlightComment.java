package com.syteria.reader.domain.bookshelf;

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
}
