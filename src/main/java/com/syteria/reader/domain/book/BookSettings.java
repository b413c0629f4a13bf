package com.syteria.reader.domain.book;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The layout the reading page asks for: page size, margins, font size and fonts, spacing. The
 * document lays itself out with it (Document.setSettings) through applyTo.
 */
public class BookSettings {

	/** Extra line gap in body-font units; negative keeps the book's own spacing. */
	public double lineSpacing;
	public double letterSpacing;
	public double paragraphSpacing;
	public int fontSize;
	public int pageWidth;
	public int pageHeight;
	/** Page margins and text margins inside them, as widths per side. */
	public Rect pageMargins = new Rect();
	public Rect textMargins = new Rect();
	/** Font files by font name. */
	public final Map<String, String> fontPaths = new HashMap<String, String>();
	public String primaryFontName = "";
	public String secondaryFontName = "";

	/** Writes the page size, padding, body font and spacing into the layout settings. */
	public void applyTo(LayoutSettings layout) {
		layout.pageWidth = pageWidth;
		layout.pageHeight = pageHeight;
		layout.paddingLeft = pageMargins.left + textMargins.left;
		layout.paddingTop = pageMargins.top + textMargins.top;
		layout.paddingRight = pageMargins.right + textMargins.right;
		layout.paddingBottom = pageMargins.bottom + textMargins.bottom;
		layout.bodyFontSize = fontSize;
		layout.lineGapPlus = lineSpacing;
		layout.paraSpacing = paragraphSpacing;
		layout.fontName = primaryFontName == null ? "" : primaryFontName;
		String path = fontPaths.get(primaryFontName);
		layout.fontPath = path == null ? "" : path;
		layout.fonts = new ArrayList<String>(fontPaths.values());
	}

	@Override
	public String toString() {
		return lineSpacing + "," + letterSpacing + "," + paragraphSpacing + "," + fontSize + "," + pageWidth + ","
				+ pageHeight + "," + pageMargins.toShortString() + "," + textMargins.toShortString() + ","
				+ fontPaths + "," + primaryFontName + "," + secondaryFontName;
	}
}
