package com.syteria.reader.ui.reading;

import com.syteria.core.app.ComponentHost;

/**
 * The in-book search overlay of the reading controller.
 */
class DefaultSearchSession extends SearchView2 {
	public DefaultSearchSession(ComponentHost host, OnResultClickListener listener) {
		super(host, listener);
	}
}
