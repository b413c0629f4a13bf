package com.syteria.reader.domain.epub;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.syteria.reader.domain.book.StyleConfig;

public class BookSettings extends StyleConfig {

	public BookSettings() {
		super();

		this.title = null;
		this.enabled2 = false;
	}

	public BookSettings(BookSettings settings) {
		super(settings);

		this.title = settings.title;
		this.enabled2 = settings.enabled2;
		this.backgroundDrawable = settings.backgroundDrawable;
		this.fontSize = settings.fontSize;
		this.fullWidth = settings.fullWidth;
		this.infoTextSize = settings.infoTextSize;
		this.nightAlpha = settings.nightAlpha;
		this.optimizeForNight = settings.optimizeForNight;
		this.pagesLeftFormat = settings.pagesLeftFormat;
		this.placeholderText = settings.placeholderText;
		this.showBookTitle = settings.showBookTitle;
		this.showChapterTitle = settings.showChapterTitle;
		this.showPagesLeft = settings.showPagesLeft;
		this.sideAligned = settings.sideAligned;
		this.simpleMode = settings.simpleMode;
	}

	/**
	 * Returns a BookSettings so that title and enabled2 survive copying.
	 */
	@Override
	public StyleConfig copy() {
		return new BookSettings(this);
	}

	public String title;
	public boolean enabled2;
	/** Drawn behind the page text. */
	public Drawable backgroundDrawable = new ColorDrawable(Color.WHITE);
	/** The body font size in pixels (the placeholder text is drawn 1.2 times larger). */
	public int fontSize = 36;
	/** The page spans the whole view (no facing page). */
	public boolean fullWidth = true;
	/** Header and footer text size in pixels. */
	public float infoTextSize = 28;
	public boolean optimizeForNight;
	public float nightAlpha = 1.0f;
	/** How the pages left in the chapter are shown, e.g. "%d". */
	public String pagesLeftFormat = "%d";
	/** Shown while a page has no content yet; null for none. */
	public String placeholderText;
	public boolean showBookTitle = true;
	public boolean showChapterTitle = true;
	public boolean showPagesLeft;
	/** Header and footer texts aligned to the page's outer side. */
	public boolean sideAligned;
	/** Draws only the text: no page elements (galleries, videos...). */
	public boolean simpleMode;
}
