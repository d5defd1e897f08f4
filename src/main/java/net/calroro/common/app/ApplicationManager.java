/*
 * Process-wide singleton with one cached thread pool for background work: threads are made on
 * demand and reused, and none keeps the JVM alive.
 */
package net.calroro.common.app;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ApplicationManager {
	private static final ApplicationManager instance = new ApplicationManager();

	// Daemon threads, so that closing the window ends the program.
	private final Executor executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	public static ApplicationManager get() {
		return instance;
	}

	public Executor getExecutor() {
		return this.executor;
	}
}
