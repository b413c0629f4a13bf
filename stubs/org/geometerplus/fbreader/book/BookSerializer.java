// Stand-in for the org.geometerplus reader engine (not available): books and bookmarks as JSON
// strings, for intent extras.
package org.geometerplus.fbreader.book;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BookSerializer {
	public static String serialize(Book book) {
		try {
			return new JSONObject().put("id", book.getId()).put("path", book.getPath())
					.put("title", book.getTitle()).put("encoding", book.getEncoding())
					.put("language", book.getLanguage()).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	public static <B extends Book> B deserializeBook(String text, BookCreator<B> creator) {
		try {
			final JSONObject json = new JSONObject(text);
			return creator.createBook(json.getLong("id"), json.getString("path"), json.optString("title"),
					json.optString("encoding"), json.optString("language"));
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	public static String serialize(Bookmark bookmark) {
		return bookmark.toJSON().toString();
	}

	public static Bookmark deserializeBookmark(String text) {
		try {
			return Bookmark.fromJSON(new JSONObject(text));
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}
}
