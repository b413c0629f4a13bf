/*
 * Holds a total reading time and writes it out as a JSON object with one field.
 */
package com.syteria.reader.domain.bookshelf;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingTimeRecord {
	public long totalReadingTime;

	public ReadingTimeRecord(long totalReadingTime) {
		this.totalReadingTime = totalReadingTime;
	}

	@Override
	public String toString() {
		JSONObject o = new JSONObject();
		try {
			o.put("total_reading_time", totalReadingTime);
		} catch (JSONException exception) {

		}
		// For 120 this gives {"total_reading_time":120}.
		return o.toString();
	}
}
