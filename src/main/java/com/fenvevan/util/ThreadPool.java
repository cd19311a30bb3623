package com.fenvevan.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

	private static ThreadPool instance;
	private ScheduledThreadPoolExecutor executor;
	private final Map<Runnable, ScheduledFuture<?>> delayed = new HashMap<Runnable, ScheduledFuture<?>>();
	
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
	
	/**
	 * Cancels the latest delayed post of this runnable that has not started yet.
	 */
	public void removeCallbacks(Runnable runnable) {
		synchronized (delayed) {
			ScheduledFuture<?> future = delayed.remove(runnable);
			if (future != null) {
				future.cancel(false);
			}
		}
		executor.remove(runnable);
	}
	
	/**
	 * The executor queues a wrapper task, not the runnable, so each post is kept under its
	 * runnable until it starts, for removeCallbacks.
	 *
	 * @param delay the delay in milliseconds
	 */
	public ScheduledFuture<?> postDelayed(final Runnable runnable, long delay) {
		synchronized (delayed) {
			ScheduledFuture<?> future = executor.schedule(new Runnable() {
				@Override
				public void run() {
					synchronized (delayed) {
						delayed.remove(runnable);
					}
					runnable.run();
				}
			}, delay, TimeUnit.MILLISECONDS);
			delayed.put(runnable, future);
			return future;
		}
	}
	
	public Future<?> submit(Runnable runnable) {
		return executor.submit(runnable);
	}
}
