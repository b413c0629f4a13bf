/*
 * Keeps one lazily created, shared manager that holds exercises keyed by string; clear empties
 * that map and returns true, or false when the map is null.
 */
package com.syteria.reader.domain.exam;

import java.util.HashMap;

public class ExerciseManager {
	
	/**
	 * 试题
	 */
	protected HashMap<String, Exercise>	exercises;	
	
	/**
	 * Singleton pattern
	 */
	protected static ExerciseManager instance;
	public ExerciseManager() {
		exercises = new HashMap<String, Exercise>();
	}
	public synchronized static void createInstance() {
		if (null == instance) {
			instance = new ExerciseManager();
		}
	}
	/**
	 * Both factory methods lock the class, so concurrent first calls create a single instance.
	 */
	public synchronized static ExerciseManager getInstance() {
		if (null == instance) {
			createInstance();
		}
		return instance;
	}

	public synchronized boolean clear() {
		if (null != exercises) {
			exercises.clear();
			if (exercises.size() == 0)
				return true;
		}
		return false;
	}
}
