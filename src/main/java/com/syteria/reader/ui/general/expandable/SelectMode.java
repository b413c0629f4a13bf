/*
 * Two selection modes, Radio for one choice and Multiple.
 */
package com.syteria.reader.ui.general.expandable;

public enum SelectMode {
    Radio, Multiple
}
