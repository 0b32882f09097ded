package com.renvinor.tasks;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool whose queued work can be dropped at once.
 */
public class CancelableThreadPoolExecutor extends ThreadPoolExecutor {

	public CancelableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	/**
	 * Drops every task still waiting in the queue. Tasks already running go on.
	 */
	public void cancelAll() {
		getQueue().clear();
	}
}
