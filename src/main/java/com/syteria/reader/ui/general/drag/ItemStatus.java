/*
 * Three states a dragged item reports through DragItem.
 */
package com.syteria.reader.ui.general.drag;

public enum ItemStatus {
	Normal, Draged, Actived;
}
