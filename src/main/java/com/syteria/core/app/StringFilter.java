/*
 * A single test that accepts or rejects a string value.
 */
package com.syteria.core.app;

public interface StringFilter {

	boolean accept2(String value);

}
