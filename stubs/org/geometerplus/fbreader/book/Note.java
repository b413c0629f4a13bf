// Stand-in for the org.geometerplus reader engine (not available): a bookmark that carries a style,
// i.e. a highlighted passage with the reader's note.
package org.geometerplus.fbreader.book;

public class Note extends Bookmark {
}
