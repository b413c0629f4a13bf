/*
 * Two display modes, Normal and Edit.
 */
package com.syteria.reader.ui.general.expandable;

public enum ViewMode {
    Normal, Edit
}
