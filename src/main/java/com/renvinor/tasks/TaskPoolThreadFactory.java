package com.renvinor.tasks;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the worker threads of a task pool: daemon threads of low priority named after the pool,
 * so background work neither keeps the process alive nor competes with drawing.
 */
public class TaskPoolThreadFactory implements ThreadFactory {
	private final String poolName;
	private final AtomicInteger threadCount = new AtomicInteger();

	public TaskPoolThreadFactory(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, poolName + "-" + threadCount.incrementAndGet());
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	}
}
