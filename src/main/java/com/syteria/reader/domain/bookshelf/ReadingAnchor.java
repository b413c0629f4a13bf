package com.syteria.reader.domain.bookshelf;

import android.graphics.PointF;

import com.syteria.reader.ui.reading.ScreenOrientation;

import org.json.JSONObject;

/**
 * Where on the page the reader was: a point of the page view and the screen orientation it was
 * read in.
 */
public class ReadingAnchor {

	private final PointF point = new PointF();
	private ScreenOrientation orientation = ScreenOrientation.PORTRAIT;

	public PointF getPoint() {
		return point;
	}

	public void setOrientation(ScreenOrientation orientation) {
		this.orientation = orientation;
	}

	JSONObject toJson() throws Exception {
		JSONObject json = new JSONObject();
		json.put("x", point.x);
		json.put("y", point.y);
		json.put("orientation", orientation.name());
		return json;
	}

	static ReadingAnchor fromJson(JSONObject json) {
		ReadingAnchor anchor = new ReadingAnchor();
		if (json != null) {
			anchor.point.set((float) json.optDouble("x", 0), (float) json.optDouble("y", 0));
			anchor.orientation = ScreenOrientation.valueOf(json.optString("orientation", "PORTRAIT"));
		}
		return anchor;
	}
}
