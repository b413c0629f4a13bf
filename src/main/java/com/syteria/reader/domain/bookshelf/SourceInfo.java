/*
 * Holds a source URI, revision, MD5, target URI and book item id. They are read from and written
 * to a flat JSON object with the same snake_case keys, so toString output can be passed back to
 * the string constructor.
 */
package com.syteria.reader.domain.bookshelf;

import android.text.TextUtils;

import org.json.JSONObject;

public class SourceInfo {
	public String sourceUri = "";
	public String sourceRevision = "";
	public String sourceMd5 = "";
	public String targetUri ="";
	/**
	 * Long.MIN_VALUE marks an id that is absent from the JSON or was never set.
	 */
	public long bookItemId  = Long.MIN_VALUE;
	public SourceInfo(String info) {
		if(!TextUtils.isEmpty(info)) {
			try {
				JSONObject json = new JSONObject(info);
				sourceUri = json.optString("source_uri");
				sourceRevision  = json.optString("source_revision");
				sourceMd5 = json.optString("source_md5");
				targetUri = json.optString("target_uri");			
				bookItemId  = json.optLong("book_item_id",Long.MIN_VALUE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	
	public SourceInfo() {
		
	}
	
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("source_uri", sourceUri);
			json.put("source_revision", sourceRevision);
			json.put("source_md5", sourceMd5);
			json.put("target_uri", targetUri);
			json.put("book_item_id", bookItemId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
