/*
 * Root page that QzMainActivity installs; it adds nothing to ReaderFrame beyond passing the host
 * to its constructor.
 */
package com.syteria.reader;

import com.syteria.core.app.ComponentHost;

public class MainPresenter extends ReaderFrame {

	public MainPresenter(ComponentHost host) {
		super(host);
	}

}
