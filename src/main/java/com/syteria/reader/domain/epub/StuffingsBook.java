/*
 * Layout settings extended with a map from long keys to int values, read from a JSON array, copied
 * by the copy constructor into a new map, and compared entry by entry in equals.
 */
package com.syteria.reader.domain.epub;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.syteria.reader.domain.book.LayoutSettings;

public class StuffingsBook extends LayoutSettings {
	
	public final HashMap<Long, Integer> stuffings;

	public StuffingsBook() {
		this.stuffings = new HashMap<Long, Integer>();	
	}
	
	public StuffingsBook(JSONObject o) throws JSONException {
		super(o);
		
		// The array holds alternating keys and values, so [5, 2, 9, 1] maps 5 to 2 and 9 to 1; a
		// missing array leaves the map empty, and a trailing key without a value throws.
		JSONArray stuffingsMap = o.optJSONArray("stuffings_map");

		this.stuffings = new HashMap<Long, Integer>();

		if (stuffingsMap != null) {
			for (int i = 0; i < stuffingsMap.length(); i += 2) {
				long key = stuffingsMap.getLong(i);
				int value = stuffingsMap.getInt(i + 1);
				this.stuffings.put(key, value);
			}
		}
	}
	
	public StuffingsBook(StuffingsBook book) {
		super(book);
		this.stuffings = new HashMap<Long, Integer>(book.stuffings);
	}
	
	/**
	 * Returns null and prints the stack trace when parsing fails.
	 */
	public static StuffingsBook fromJson(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			return new StuffingsBook(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) return false;
		
		StuffingsBook other = (StuffingsBook) obj;
		if (this.stuffings.size() != other.stuffings.size()) {
			return false;
		}
		
		for (Map.Entry<Long, Integer> thisEntry : this.stuffings.entrySet()) {
			long thisKey = thisEntry.getKey();
			int thisValue = thisEntry.getValue();
			
			Integer otherValue = other.stuffings.get(thisKey);
			// otherValue is unboxed here, so values compare numerically rather than by reference.
			if (otherValue == null || otherValue != thisValue) {
				return false;
			}
		}
		
		return true;
	}

}
