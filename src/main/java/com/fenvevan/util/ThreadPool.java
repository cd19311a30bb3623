package com.fenvevan.util;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

	private static ThreadPool instance;
	private ScheduledThreadPoolExecutor executor;
	
	public static synchronized ThreadPool getInstance() {
		// Lazily created under the class lock. The public constructor still allows separate pools.
		if (instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}
	
	/**
	 * Creates a pool with one thread per available processor.
	 */
	public ThreadPool() {
	    int threadCount = Runtime.getRuntime().availableProcessors();
	    executor = new ScheduledThreadPoolExecutor(threadCount);
	    // Two minutes. This applies only to threads above the core size, since core timeout is not
	    // enabled.
	    executor.setKeepAliveTime(120000, TimeUnit.MILLISECONDS);
	}
	
	public void removeCallbacks(Runnable runnable) {
		executor.remove(runnable);
	}
	
	/**
	 * @param delay the delay in milliseconds
	 */
	public ScheduledFuture<?> postDelayed(Runnable runnable, long delay) {
		return executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
	}
	
	public Future<?> submit(Runnable runnable) {
		return executor.submit(runnable);
	}
}
