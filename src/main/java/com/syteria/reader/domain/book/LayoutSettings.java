package com.syteria.reader.domain.book;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The parameters a book is laid out with: page size and padding in pixels, body font, font size,
 * spacing. Two equal settings give the same pages, so they key the typesetting cache; toString()
 * is their JSON form.
 */
public class LayoutSettings {

	public int pageWidth;
	public int pageHeight;
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	/** The body font's name and file; an empty path means the default font. */
	public String fontName = "";
	public String fontPath = "";
	/** Further font files the book may use. */
	public ArrayList<String> fonts = new ArrayList<String>();
	public double bodyFontSize = 18;
	/** Extra line gap; a negative value keeps the book's own style. */
	public double lineGapPlus = -1;
	public double paraSpacing;
	public double firstLineIndent;

	public LayoutSettings() {
	}

	public LayoutSettings(LayoutSettings other) {
		pageWidth = other.pageWidth;
		pageHeight = other.pageHeight;
		paddingLeft = other.paddingLeft;
		paddingTop = other.paddingTop;
		paddingRight = other.paddingRight;
		paddingBottom = other.paddingBottom;
		fontName = other.fontName;
		fontPath = other.fontPath;
		fonts = new ArrayList<String>(other.fonts);
		bodyFontSize = other.bodyFontSize;
		lineGapPlus = other.lineGapPlus;
		paraSpacing = other.paraSpacing;
		firstLineIndent = other.firstLineIndent;
	}

	public LayoutSettings(JSONObject o) throws JSONException {
		pageWidth = o.optInt("page_width");
		pageHeight = o.optInt("page_height");
		paddingLeft = o.optInt("padding_left");
		paddingTop = o.optInt("padding_top");
		paddingRight = o.optInt("padding_right");
		paddingBottom = o.optInt("padding_bottom");
		fontName = o.optString("font_name");
		fontPath = o.optString("font_path");
		JSONArray list = o.optJSONArray("fonts");
		if (list != null)
			for (int i = 0; i < list.length(); i++)
				fonts.add(list.getString(i));
		bodyFontSize = o.optDouble("body_font_size", 18);
		lineGapPlus = o.optDouble("line_gap_plus", -1);
		paraSpacing = o.optDouble("para_spacing", 0);
		firstLineIndent = o.optDouble("first_line_indent", 0);
	}

	/** The padding inside the page: left, top, right and bottom widths. */
	public Rect getPaddingRect() {
		return new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LayoutSettings))
			return false;
		LayoutSettings o = (LayoutSettings) obj;
		return pageWidth == o.pageWidth && pageHeight == o.pageHeight && paddingLeft == o.paddingLeft
				&& paddingTop == o.paddingTop && paddingRight == o.paddingRight && paddingBottom == o.paddingBottom
				&& fontName.equals(o.fontName) && fontPath.equals(o.fontPath) && fonts.equals(o.fonts)
				&& bodyFontSize == o.bodyFontSize && lineGapPlus == o.lineGapPlus && paraSpacing == o.paraSpacing
				&& firstLineIndent == o.firstLineIndent;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		JSONObject o = new JSONObject();
		try {
			o.put("page_width", pageWidth).put("page_height", pageHeight).put("padding_left", paddingLeft)
					.put("padding_top", paddingTop).put("padding_right", paddingRight)
					.put("padding_bottom", paddingBottom).put("font_name", fontName).put("font_path", fontPath)
					.put("fonts", new JSONArray(fonts)).put("body_font_size", bodyFontSize)
					.put("line_gap_plus", lineGapPlus).put("para_spacing", paraSpacing)
					.put("first_line_indent", firstLineIndent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}
}
