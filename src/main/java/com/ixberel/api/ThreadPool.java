package com.ixberel.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared background pool: network and billing calls run here, off the UI thread.
 */
final class ThreadPool {
	private static final ExecutorService _pool = Executors.newCachedThreadPool();

	public static void execute(Runnable work) {
		_pool.execute(work);
	}
}
