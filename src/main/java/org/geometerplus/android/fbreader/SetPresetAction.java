/*
 * Switches the reader to the preset named at construction, then resets and repaints the view
 * widget.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.reader.ReaderApp;

class SetPresetAction extends ReaderAction {
	private final String value;

	SetPresetAction(FBReader baseActivity, ReaderApp fbreader, String value) {
		super(baseActivity, fbreader);
		this.value = value;
	}

	@Override
	public boolean isEnabled() {
		// Disabled when this preset is already the current one.
		return !value.equals(model.presets.currentName.getValue());
	}

	@Override
	protected void run(Object... params) {
		model.presets.currentName.setValue(value);
		model.getViewWidget().reset();
		model.getViewWidget().repaint();
	}
}
