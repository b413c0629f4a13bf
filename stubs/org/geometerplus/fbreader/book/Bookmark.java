// Stand-in for the org.geometerplus reader engine (not available): a place in a book with the text
// there. With a style it is a highlighted note (see Note); its own text is the reader's note.
package org.geometerplus.fbreader.book;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements Serializable {
	public enum DateType {
		Creation, Access
	}

	protected long myId = -1;
	public long BookId;
	public String UserId = "";
	public String BookTitle = "";
	protected String myText = "";
	public String myOriginalText = "";
	public int ParagraphIndex;
	public int ElementIndex;
	public int CharIndex;
	public int EndParagraphIndex;
	public int EndElementIndex;
	public int MyIndex;
	/** Empty for a plain bookmark; the highlight style of a note. */
	public String Style = "";
	public long CreationTimestamp = System.currentTimeMillis();
	public long AccessTimestamp = CreationTimestamp;

	public long getMyId() {
		return myId;
	}

	public void setMyId(long id) {
		myId = id;
	}

	public String getText() {
		return myText;
	}

	public void setText(String text) {
		myText = text;
	}

	public String getOriginalText() {
		return myOriginalText;
	}

	public int getParagraphIndex() {
		return ParagraphIndex;
	}

	public void markAsAccessed() {
		AccessTimestamp = System.currentTimeMillis();
	}

	public Date getTimestamp(DateType type) {
		return new Date(type == DateType.Creation ? CreationTimestamp : AccessTimestamp);
	}

	JSONObject toJSON() {
		try {
			return new JSONObject().put("id", myId).put("book", BookId).put("user", UserId)
					.put("title", BookTitle).put("text", myText).put("original", myOriginalText)
					.put("p", ParagraphIndex).put("e", ElementIndex).put("c", CharIndex)
					.put("endP", EndParagraphIndex).put("endE", EndElementIndex).put("index", MyIndex)
					.put("style", Style).put("created", CreationTimestamp).put("accessed", AccessTimestamp);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static Bookmark fromJSON(JSONObject json) throws JSONException {
		final Bookmark b = json.getString("style").length() > 0 ? new org.geometerplus.fbreader.notes.Note() : new Bookmark();
		b.myId = json.getLong("id");
		b.BookId = json.getLong("book");
		b.UserId = json.getString("user");
		b.BookTitle = json.getString("title");
		b.myText = json.getString("text");
		b.myOriginalText = json.getString("original");
		b.ParagraphIndex = json.getInt("p");
		b.ElementIndex = json.getInt("e");
		b.CharIndex = json.getInt("c");
		b.EndParagraphIndex = json.getInt("endP");
		b.EndElementIndex = json.getInt("endE");
		b.MyIndex = json.getInt("index");
		b.Style = json.getString("style");
		b.CreationTimestamp = json.getLong("created");
		b.AccessTimestamp = json.getLong("accessed");
		return b;
	}
}
