package com.syteria.reader.domain.book;

/**
 * An illustration of a page that can be selected and watched on its own.
 */
public interface IllustrationPage extends PageItem {
}
