/*
 * Stand-in for the ThreadsPool of an outside threads library that no registry serves. It has only
 * what SPTPServer calls, and hands the work to java.util.concurrent.
 */
package ru.sibinco.util.threads;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadsPool {
	private final ExecutorService executor;

	/**
	 * The pool grows as tasks arrive and reuses idle threads. The settings under prefix are not
	 * read.
	 */
	public ThreadsPool(Properties config, String prefix) {
		executor = Executors.newCachedThreadPool();
	}

	/**
	 * Runs the task on a pooled thread.
	 */
	public void execute(Runnable task) {
		executor.execute(task);
	}
}
