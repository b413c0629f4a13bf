/*
 * Holds the advert details a book carries, and turns them into and out of the JSON text kept in
 * the book row's ad_info column. toString writes every field under a fixed key, and fromString
 * reads those keys back. Text that is not valid JSON gives empty strings, hasAds false and a
 * duration of -1.
 */
package com.syteria.reader.domain.bookshelf;

import org.json.JSONObject;

/**
 * What the store says about a book's adverts; kept as JSON in the book's row.
 */
public class BookAdInfo {

	public final String adId;
	public final String adTitle;
	public final String adImageUri;
	public final String summary;
	public final boolean hasAds;
	public final int adDuration;
	public final String webUrl;

	public BookAdInfo(String adId, String adTitle, String adImageUri, String summary, String webUrl) {
		// The short form fills in hasAds false and adDuration -1, the same defaults fromString
		// uses.
		this(adId, adTitle, adImageUri, summary, false, -1, webUrl);
	}

	public BookAdInfo(String adId, String adTitle, String adImageUri, String summary, boolean hasAds,
			int adDuration, String webUrl) {
		this.adId = adId;
		this.adTitle = adTitle;
		this.adImageUri = adImageUri;
		this.summary = summary;
		this.hasAds = hasAds;
		this.adDuration = adDuration;
		this.webUrl = webUrl;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("ad_id", adId).put("ad_title", adTitle).put("ad_image", adImageUri).put("summary", summary)
					.put("has_ads", hasAds).put("ad_duration", adDuration).put("web_url", webUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	static BookAdInfo fromString(String text) {
		JSONObject json;
		try {
			// A parse failure falls back to an empty object, so every field takes its default and
			// no exception reaches the caller.
			json = new JSONObject(text);
		} catch (Exception e) {
			json = new JSONObject();
		}
		return new BookAdInfo(json.optString("ad_id"), json.optString("ad_title"), json.optString("ad_image"),
				json.optString("summary"), json.optBoolean("has_ads"), json.optInt("ad_duration", -1),
				json.optString("web_url"));
	}
}
