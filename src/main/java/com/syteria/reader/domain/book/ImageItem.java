package com.syteria.reader.domain.book;

/**
 * An image of a page the reader can open on its own (an interactive image).
 */
public interface ImageItem extends PageItem {
}
