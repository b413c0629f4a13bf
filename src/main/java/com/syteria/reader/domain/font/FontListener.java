/*
 * Declares no methods; FontsManager only keeps registered instances in a list.
 */
package com.syteria.reader.domain.font;

public interface FontListener {
}
