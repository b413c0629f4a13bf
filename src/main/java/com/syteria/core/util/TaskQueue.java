package com.syteria.core.util;

import java.util.ArrayList;

/**
 * Tasks kept in order until runAll; a task added while they run waits for the next runAll.
 */
public class TaskQueue {

	private ArrayList<Runnable> tasks = new ArrayList<Runnable>();

	public synchronized void add(Runnable task) {
		tasks.add(task);
	}

	public void runAll() {
		ArrayList<Runnable> pending;
		synchronized (this) {
			pending = tasks;
			tasks = new ArrayList<Runnable>();
		}
		for (Runnable task : pending)
			task.run();
	}
}
