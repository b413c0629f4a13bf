/*
 * An empty class in the filter library package that declares no members at all.
 */
package com.syteria.kernel.filterlib;

public class QzfConstants {
}
