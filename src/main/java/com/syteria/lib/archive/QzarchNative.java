/*
 * Package-private base whose static initializer loads the native library named qzarch when a
 * subclass is first initialized.
 */
package com.syteria.lib.archive;

abstract class QzarchNative {
	static {
		com.syteria.kernel.QzNative.loadLibrary("qzarch");
	}
}
