/*
 * Forwards root, cache and covers path queries to a single PathProvider. init() must run before
 * getInstance(), which returns null until then. init() builds the provider by reflection.
 */
package com.syteria.storage;

public class PathManager {

	public static final String TAG = PathManager.class.getName();
	private static PathManager instance = null;
	private static PathProvider provider;
	
	public static void init() {
		PathManager.instance = new PathManager();
		
		try {
			// Uses the first public constructor; DefaultPathProvider has only its no-argument one.
			provider = (PathProvider) getProviderClass().getConstructors()[0].newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			// With assertions enabled, this throws before the fallback; without them,
			// DefaultPathProvider is used.
			assert(false);
			provider = new DefaultPathProvider();
		}
	}
	
	public static PathManager getInstance() {
		assert(PathManager.instance != null);
		return PathManager.instance;		
	}
	
	private PathProvider getProvider() {
		assert(provider != null);
		return provider;
	}
	
	private static Class<?> getProviderClass() {
		return DefaultPathProvider.class;
	}
	

	public String getRootPath() {
		return getProvider().getRootPath();
	}
	
	public String getCachePath() {
		return getProvider().getCachePath();		
	}
	
	public String getCoversPath() {
		return getProvider().getCoversPath();
	}
}
