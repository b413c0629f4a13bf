/*
 * Extracts the zip file at zipPath into dstDir by passing both paths to QzarchEngine; extending
 * QzarchNative loads the native archive library first.
 */
package com.syteria.lib.archive;

public class QzarchLib extends QzarchNative {

	public static void extract(String zipPath, String dstDir) { QzarchEngine.extract(zipPath, dstDir); }

}
