package com.syteria.reader.domain.book;

/**
 * Draws the content of a note region; footnotes have their text only and no renderer.
 */
public interface NoteRenderer {
}
