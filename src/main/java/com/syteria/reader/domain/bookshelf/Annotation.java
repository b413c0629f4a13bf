/*
 * Models a reader annotation between a start and an end page position, with text content, creation
 * and modification times and an identifier. The static factories pick the concrete subclass from
 * an AnnotationType, set both times from the clock, and use the given uuid or a random one if it
 * is empty. Positions round-trip as a two-element JSON array: toJson writes start then end, and
 * loadLocations reads them back, but fills positions only for EPUB.
 */
package com.syteria.reader.domain.bookshelf;

import android.text.TextUtils;

import com.syteria.kernel.QzUtils;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.epub.BookPosition;
import com.syteria.reader.domain.epub.PagedBook;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Annotation {
	private long chapterIndex;
	private long offset;
	private TilePage start;
	private TilePage end;
	private String content;
	private long createdTime;
	private long modifiedTime;
	private String uuid;

	protected Annotation() {
	}

	public long getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(long chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public TilePage getStart() {
		return start;
	}

	public void setStart(TilePage start) {
		this.start = start;
	}

	public TilePage getEnd() {
		return end;
	}

	public void setEnd(TilePage end) {
		this.end = end;
	}

	public String getContent() {
		return content;
	}
	
	/**
	 * Passes the content through QzUtils.chs2chtText only when the flag is set; otherwise returns
	 * it as stored.
	 */
	public String getDisplayContent(boolean tranditional) {
		return tranditional ? QzUtils.chs2chtText(getContent()) : getContent();
	}
	
	

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    public abstract AnnotationType getType();
	
	/**
	 * Returns null for a null type or for any type without a branch here.
	 */
	public static Annotation create(AnnotationType type, String uuid) {
		if (type == AnnotationType.BOOKMARK) {
			return createBookmark(uuid);
		}
		if ( type == AnnotationType.COMMENT) {
			return createComment(uuid);
		}
		return null;
	}

	public static Annotation createBookmark(String uuid) {
		Annotation anno = new Bookmark();
		// The created and modified times come from two separate clock reads, so they can differ by
		// a millisecond.
		anno.setCreatedTime(System.currentTimeMillis());
		anno.setModifiedTime(System.currentTimeMillis());
		anno.setUuid(TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid);
		return anno;
	}
	
	public static Annotation createComment(String uuid) {
		Annotation anno = new HighlightComment();
		anno.setCreatedTime(System.currentTimeMillis());
		anno.setModifiedTime(System.currentTimeMillis());
		anno.setUuid(TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid);
		return anno;
	}
	
	/**
	 * fileType must be non-null, because switching on a null enum throws NullPointerException. If
	 * locs is empty, EPUB positions are set to (0,0,0), and other formats keep their current
	 * positions.
	 */
	public void loadLocations(FileFormat fileType, String locs) {
		if (TextUtils.isEmpty(locs)) {
			switch (fileType) {
			case EPUB:
				start = PagedBook.createPosition(0, 0, 0);
				end = PagedBook.createPosition(0, 0, 0);
				break;
			case TXT:
			case PDF:
			default:
				break;
			}
		} else {
			// Malformed text, a non-object entry, or fewer than two elements raises JSONException.
			// It is swallowed and leaves start and end unchanged for every format, because parsing
			// happens before the switch.
			try {
				JSONArray locations = new JSONArray(locs);
				JSONObject json1 = locations.getJSONObject(0);
		    	JSONObject json2 = locations.getJSONObject(1);
		    	switch (fileType) {
				case EPUB:
					start  = BookPosition.fromJson(json1);
					end = BookPosition.fromJson(json2);
					break;
					
				case TXT:
				case PDF:
				default:
					break;
				}
			} catch (JSONException e) {
				//ignore
			}
		}	
	}
	
	public String toJson() {
		JSONArray locations = new JSONArray();
		try {
			JSONObject json1 = new JSONObject();
			// A position that is not a BookPosition, including null, is written as an empty
			// object, so the array always keeps both slots.
			locations.put(0, start instanceof BookPosition ? ((BookPosition)start).toJson() : json1);
			
			JSONObject json2 = new JSONObject();
			locations.put(1, end instanceof BookPosition ? ((BookPosition)end).toJson() : json2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return locations.toString();
	}
	
	/**
	 * Bookmark does not override this, so a bookmark's summary is empty.
	 */
	public String getSummary() {
		return "";
	}
}
