/*
 * Abstract source of the root, covers and cache paths that PathManager hands out.
 */
package com.syteria.storage;

public abstract class PathProvider {
	public abstract String getRootPath();
	public abstract String getCoversPath();
	public abstract String getCachePath();	
	
}
