package com.syteria.reader.domain.bookshelf;

import android.text.TextUtils;

import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.epub.BookPosition;

import org.json.JSONObject;

/**
 * The place a book was left at: its position in the text, the page index, the progress in
 * percent (0..100) and the anchor on the page. toString() is the form kept in the database.
 */
public class ReadingPosition {

	public TilePage location;
	public int pageIndex;
	public float progress;
	private ReadingAnchor anchor;
	private final FileFormat format;

	public ReadingPosition(BookPosition position, int pageIndex, float progress, ReadingAnchor anchor, String label) {
		this.location = position;
		this.pageIndex = pageIndex;
		this.progress = progress;
		this.anchor = anchor;
		this.format = FileFormat.EPUB;
	}

	/** The start of a book of the given format. */
	public ReadingPosition(FileFormat format, String label) {
		this.format = format;
	}

	public ReadingAnchor getAnchor() {
		if (anchor == null)
			anchor = new ReadingAnchor();
		return anchor;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("format", format.name());
			if (location instanceof BookPosition)
				json.put("position", ((BookPosition) location).toJson());
			json.put("page_index", pageIndex);
			json.put("progress", (double) progress);
			json.put("anchor", getAnchor().toJson());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/** Reads toString()'s form back; an empty text is the start of the book. */
	public static ReadingPosition parse(FileFormat format, String text) {
		if (TextUtils.isEmpty(text))
			return new ReadingPosition(format, null);
		try {
			JSONObject json = new JSONObject(text);
			JSONObject position = json.optJSONObject("position");
			ReadingPosition result = position == null ? new ReadingPosition(format, null)
					: new ReadingPosition(BookPosition.fromJson(position), 0, 0f, null, null);
			result.pageIndex = json.optInt("page_index");
			result.progress = (float) json.optDouble("progress", 0);
			result.anchor = ReadingAnchor.fromJson(json.optJSONObject("anchor"));
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return new ReadingPosition(format, null);
		}
	}
}
