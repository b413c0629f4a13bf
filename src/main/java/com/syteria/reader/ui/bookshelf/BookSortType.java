/*
 * Sort orders for shelf items: three for the list view and one for the grid.
 */
package com.syteria.reader.ui.bookshelf;

public enum BookSortType {
	LIST_SORT_BY_NAME, LIST_SORT_BY_AUTHOR, LIST_SORT_BY_GROUP, GRID_SORT_BY_DEFAULT;
}
