package com.syteria.reader.domain.epub;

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
}
